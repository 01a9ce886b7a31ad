/*
 * Talks to a GPS logger over a USB HID interface to list and download tracks, read, extend or
 * erase the waypoint list, and read or store routes. Every exchange is a 64-byte report: byte 0 is
 * 1, byte 1 is a command code, and byte 63 is the byte sum of bytes 1..62. With a device attached,
 * doInBackground first runs openDevice, then openUsbEndpoints and readProductInfo, because the
 * transfer methods need the two UsbRequest objects and the firmware and record-format flags those
 * calls set. The readers retry each request up to ten times until a reply passes the checksum and
 * carries 0x17 in byte 62; the writers stage data with command 11 and commit it with command 13.
 * Results collect in trackLog, downloadedWaypoints or downloadedRoute and reach the activity
 * through onPostExecute, or through attachActivity if the activity returns after the task has
 * finished.
 */
package com.dallaria.sorensen;

import android.app.Activity;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import androidx.documentfile.provider.DocumentFile;
import com.dallaria.sorensen.GpsErrors.GpsException;

/**
 * Holds one transfer job for the life of the task. The operation code picks the result object the
 * constructor creates and the branch that doInBackground and onPostExecute take: 0 tracks, 1 and 9
 * waypoint download, 2 waypoint upload, 6 waypoint erase, 10 route upload, 11 route download.
 */
class UsbConfigTask extends ProgressTask
{
  /**
   * Decoded reply of the track-list-item query (command 5), filled by readTrackInfo and used by
   * the track list, the track downloads and the compressed-track download.
   */
  static private class TrackInfo
  {
    int slot; // First memory block of the track data
    /**
     * Track start in milliseconds since the epoch, built from a seconds count in the reply
     * multiplied by 1000.
     */
    long startMillis;
    /**
     * Number of recorded points. downloadTrackLog spaces points 1000 ms apart and readTrackList
     * shows this count as hours, minutes and seconds, so it also serves as the track duration in
     * seconds.
     */
    int pointCount;
    int byteCount; // Compressed size, only read from SYS'Evolution
  }

  /**
   * Interrupt-endpoint requests created by openUsbEndpoints. Every report exchange queues on
   * writeRequest, then on readRequest, and checks that requestWait hands back that same object, so
   * both must exist before any transfer method runs.
   */
  private UsbRequest readRequest;
  private UsbRequest writeRequest;

  /**
   * Result of operation 0. downloadTracks replaces it with the first separately saved track while
   * it still has no markers.
   */
  private TrackLog trackLog;
  /**
   * Waypoints supplied for operation 2; sendWaypoints writes only the entries whose isSelected
   * flag is set.
   */
  private final TransferState waypointsToSend;
  /**
   * Route supplied for operation 10. Its waypoint roles 2 and 3 set the speed-section indexes in
   * uploadRoute, and roles 2, 4 and 5 supply the times in uploadRouteV3.
   */
  private final Route routeToUpload;
  /**
   * Filled by readProductInfo, or directly in doInBackground for a route job without a device; its
   * summary is also passed to validateIgc.
   */
  private DeviceInfo deviceInfo;
  /**
   * Set only by readProductInfo. It selects the 52- or 20-byte record size in readWaypoints and
   * sendWaypoints and the description layout in parseWaypoint.
   */
  private boolean evolutionMarked = false; // Waypoint list tagged 0xFEFEFEFE, 52 byte waypoint records
  /**
   * Set by readProductInfo. When true, track records carry an extra pressure field: two more bytes
   * in full records and one more in delta records. downloadTrackLog sizes and decodes with it, and
   * downloadTrackLogs copies it into the statistics.
   */
  private boolean isNewFirmware;
  /**
   * Compared with "Merge", "Name" and "ID" to build the stored waypoint name from name and
   * description; any other value keeps the plain name.
   */
  private final String nameMode;

  private final int operation;
  /**
   * At most one of these and trackLog is non-null after the constructor, matching the operation;
   * onPostExecute and attachActivity pass that one to the activity.
   */
  private final TransferState downloadedWaypoints;
  private final Route downloadedRoute;

  /**
   * Creates the result container for the chosen operation before the task starts, so the download
   * methods can fill it directly. Operations 2, 6 and 10 produce nothing to show and get no
   * container.
   */
  UsbConfigTask(Activity a, String title, int op, UsbDevice device,
                TransferState send, String nm, Route route)
  {
    super(a, title, device);
    operation = op;
    waypointsToSend = send;
    routeToUpload = route;
    nameMode = nm;

    if (op == 0) // Download track list
    {
      trackLog = new TrackLog();
      downloadedWaypoints = null;
      downloadedRoute = null;
    }
    else if (op == 1 || op == 9) // Download waypoints
    {
      trackLog = null;
      downloadedWaypoints = new TransferState();
      downloadedRoute = null;
    }
    else if (op == 11) // Download route
    {
      trackLog = null;
      downloadedWaypoints = null;
      downloadedRoute = new Route();
    }
    else
    {
      trackLog = null;
      downloadedWaypoints = null;
      downloadedRoute = null;
    }

    deviceName = "GPS Syride";
  }

  /**
   * Merges one downloaded track into trackLog, keeping markers in time order. It appends when the
   * new track starts after the last stored marker; otherwise it inserts the whole track into a gap
   * between stored markers, and throws when no gap can hold it. A null or empty new track changes
   * nothing, and an empty trackLog simply takes all of its markers.
   */
  private void appendTrackLog(TrackLog trackLog2) throws GpsException
  {
    if (trackLog2 == null)
      return;
    if (trackLog2.markers.isEmpty())
      return;

    if (!trackLog.markers.isEmpty())
    {
      // Append directly if first trackLog2 point is later than last trackLog point
      long lastMillis = trackLog.markers.get(trackLog.markers.size() - 1).timestamp;
      long firstMillis = trackLog2.markers.get(0).timestamp;
      if (lastMillis < firstMillis)
      {
        trackLog.markers.addAll(trackLog2.markers);
        return;
      }

      // Find a gap in trackLog that holds all trackLog2 points
      firstMillis = trackLog2.markers.get(0).timestamp;
      // Looks for the first stored marker that is later than the new track's end and whose
      // predecessor (0 before the first marker) is earlier than the new track's start; that
      // marker's index becomes the insertion point. Example: stored times 100..200 and 500..600
      // with a new track 300..400 stop at 500, because 200 < 300, so the new markers go in before
      // 500.
      long lastMillis2 = trackLog2.markers.get(trackLog2.markers.size() - 1).timestamp;
      long timeStampTrail = 0;
      boolean gapFound = false;
      int index = 0;

      while (index < trackLog.markers.size())
      {
        long timeStamp = trackLog.markers.get(index).timestamp;

        if (timeStamp > lastMillis2 && timeStampTrail < firstMillis)
        {
          gapFound = true;
          break;
        }

        timeStampTrail = timeStamp;
        index++;
      }

      if (gapFound)
      {
        for (int i = 0; i < trackLog2.markers.size(); i++)
        {
          // Inserting at index + i keeps the new markers in their own order, ahead of the stored
          // marker that ended the gap.
          trackLog.markers.add(index + i, trackLog2.markers.get(i));
        }
      }
      else
        throw new GpsException("Overlapping timestamps");
    }
    else
      trackLog.markers.addAll(trackLog2.markers);
  }

  /**
   * Reads one route slot of 12 blocks of 512 bytes, based at block 0x7800 + rt * 12; callers scan
   * rt 0..149. Action 2 only tests for vacancy (first four header bytes 0xFF), action 0 appends a
   * list line to routeList, and action 1 fills downloadedRoute. It returns false only when action
   * 2 finds the slot in use.
   */
  private boolean readRouteSlot(byte[] memo, int rt, int action) throws GpsException
  {
    byte[] block = new byte[512];
    int index;
    int i;
    byte k;

    // Example: rt 2 starts at relative block 24, which is device block 0x7818.
    int block0 = rt * 12;

    // With a device, each block is read by byte address, which is the block number shifted left by
    // 9. Without one, memo holds the slots at the same block offsets counted from the start of the
    // file, so slot rt starts at file offset rt * 6144.
    if (usbDevice != null)
    {
      // Test if route exists
      block = readMemory((block0 + 0 + 0x7800) << 9, 512);
    }
    else
    {
      System.arraycopy(memo, block0 * 512, block, 0, 512);
    }

    if (action == 2)
    {
      if ((block[0] & 0xFF) == 0xFF)
        if ((block[1] & 0xFF) == 0xFF)
          if ((block[2] & 0xFF) == 0xFF)
            if ((block[3] & 0xFF) == 0xFF)
              return true;
      return false;
    }

    // With a debug log active, action 1 dumps every raw block it reads.
    if (debugLog != null && action == 1)
      debugLog.writeByteArray(block);

    // Byte 8 is the first name byte. A value of 0xFF or 0x00 there marks an empty slot, which adds
    // no list line.
    if ((block[8] & 0xFF) == 0xFF || (block[8] & 0xFF) == 0x00)
      return true;

    StringBuilder routeName = new StringBuilder();

    // The name fills bytes 8..17 and ends at the first zero byte. CharTable.chars is indexed with
    // the signed byte plus 128, which maps -128..127 onto 0..255.
    i = 8;
    while (i < 18)
    {
      k = block[i];
      if (k == 0)
        break;
      routeName.append(CharTable.chars[k + 128]);
      i++;
    }

    if (action == 1)
      downloadedRoute.name = routeName.toString();

    // Header bytes 0..3 and 4..7 are second counts that become the start times of the first and
    // last waypoint, and bytes 18..19 are a type shown in the list. uploadRouteV3 writes bytes
    // 0..7 from its waypoints' times and byte 18 from the first waypoint's mode.
    int startSec = ParseUtil.toUnsignedInt32(block[3], block[2], block[1], block[0]);
    int stopSec = ParseUtil.toUnsignedInt32(block[7], block[6], block[5], block[4]);
    int type = ParseUtil.toUnsignedShort(block[19], block[18]);

    int numWaypoints = 0;

    // Blocks 1..11 hold 32-byte waypoint records, 16 per block. A record whose name byte (offset
    // 10) is 0xFF or 0x00 is skipped rather than ending the scan, so all eleven blocks are always
    // read.
    for (int block2 = 1; block2 < 12; block2++)
    {
      if (usbDevice != null)
      {
        // Next route block
        block = readMemory((block0 + block2 + 0x7800) << 9, 512);
      }
      else
      {
        System.arraycopy(memo, (block0 + block2) * 512, block, 0, 512);
      }

      if (debugLog != null && action == 1)
        debugLog.writeByteArray(block);

      for (int slot = 0; slot < 16; slot++)
      {
        index = slot * 32;

        if ((block[index + 10] & 0xFF) == 0xFF || (block[index + 10] & 0xFF) == 0x00)
          continue;

        if (action == 1)
        {
          RoutePoint rp = new RoutePoint();

          // Coordinates are signed 32-bit counts multiplied by 1.74532925199433e-09, the
          // reciprocal of the 5.72957795130823E08 factor that the upload methods use.
          long lat = ParseUtil.readInt32AsLong(block[index + 3], block[index + 2], block[index + 1], block[index]);
          long lon = ParseUtil.readInt32AsLong(block[index + 7], block[index + 6], block[index + 5], block[index + 4]);

          rp.latitude = lat * 1.74532925199433e-09;
          rp.longitude = lon * 1.74532925199433e-09;
          rp.altitude = ParseUtil.readInt16(block[index + 9], block[index + 8]);

          StringBuilder waypName = new StringBuilder();

          i = 10;
          while (i < 20)
          {
            k = block[index + i];
            if (k == 0)
              break;
            waypName.append(CharTable.chars[k + 128]);
            i++;
          }

          rp.description = waypName.toString();

          // Bytes 20..21 and 22..23 hold two radii. A zero second radius gives role 1 with the
          // first radius; otherwise the waypoint gets role 5 with the second. uploadRouteV3 writes
          // its radius to 20..21 and zeros 22..31, so its records read back with role 1.
          int closeSize = ParseUtil.readInt16(block[index + 21], block[index + 20]);
          int goalSize = ParseUtil.readInt16(block[index + 23], block[index + 22]);

          if (goalSize == 0)
          {
            rp.role = 1;
            rp.radius = closeSize;
          }
          else
          {
            rp.role = 5;
            rp.radius = goalSize;
          }

          downloadedRoute.waypoints.add(rp);
        }

        // numWaypoints counts records in every action, although only action 1 stores them; action
        // 0 prints the count in the list line.
        numWaypoints++;
      }
    }

    // The start and end times belong to the route header, so they are converted from seconds to
    // whole minutes by integer division and put on the first and last waypoint.
    if (action == 1)
    {
      RoutePoint rpb = downloadedRoute.waypoints.get(0);
      rpb.startTime = startSec / 60;
      downloadedRoute.waypoints.set(0, rpb);

      RoutePoint rpe = downloadedRoute.waypoints.get(numWaypoints - 1);
      rpe.startTime = stopSec / 60;
      downloadedRoute.waypoints.set(numWaypoints - 1, rpe);
    }

    // The list line starts with the three-digit slot number, which readRoutes parses back from the
    // selected line. Example: rt 7, type 1, startSec 37800 and stopSec 45000 give "007 Type 1,
    // 10:30 12:30", followed by the quoted name and the count.
    if (action == 0)
    {
      String routeTitle = String.format(Locale.US, "%03d Type %d, %02d:%02d %02d:%02d\n" +
        "\"%s\" (%d wpts)", rt, type, startSec/3600, (startSec/60)%60, stopSec/3600, (stopSec/60)%60,
        routeName, numWaypoints);

      routeList.add(routeTitle);
    }

    return true;
  }

  /**
   * Reads one byte at a byte address with command 6 and a count of 1, and returns reply byte 1. An
   * attempt counts only when reply bytes 1..62 sum, modulo 256, to byte 63 and byte 62 is 0x17;
   * after ten failed attempts it throws. A failed USB wait throws at once, without a retry.
   */
  private byte readMemoryByte(int start) throws GpsException
  {
    byte[] outBuffer = new byte[64];
    byte[] inBuffer = new byte[64];
    byte checksum;
    int i;

    outBuffer[0] = 1; // identifier
    outBuffer[1] = 6; // Read Syride Memory
    // The 32-bit address goes into bytes 2..5, least significant byte first.
    outBuffer[2] = (byte)(start & 0xFF);
    outBuffer[3] = (byte)((start >> 8) & 0xFF);
    outBuffer[4] = (byte)((start >> 16) & 0xFF);
    outBuffer[5] = (byte)((start >> 24) & 0xFF);
    outBuffer[6] = 1; // Byte count

    // The checksum is the byte sum of bytes 1..62 truncated to 8 bits. Byte 0 is not included, and
    // the same rule is used for every report in this class.
    checksum = 0;
    for (i = 1; i < 63; i++)
    {
      checksum += outBuffer[i];
    }
    outBuffer[63] = checksum;

    for (int retry = 0; retry < 10; retry++)
    {
      ByteBuffer writeBuffer = ByteBuffer.allocate(65);
      writeBuffer.clear();
      writeBuffer.put(outBuffer);
      writeRequest.queue(writeBuffer, 64);

      // requestWait returns whichever request has finished; any request other than the one just
      // queued is treated as a transfer failure.
      if (!writeRequest.equals(connection.requestWait()))
        throw new GpsException("HID: Tx wait failed");

      ByteBuffer readBuffer = ByteBuffer.allocate(65);
      readBuffer.clear();
      readRequest.queue(readBuffer, 64);

      if (!readRequest.equals(connection.requestWait()))
        throw new GpsException("HID: Rx wait failed");

      checksum = 0;
      i = 1;
      while (i < 63)
      {
        inBuffer[i] = readBuffer.get(i);
        checksum += inBuffer[i];
        i++;
      }

      if (checksum == readBuffer.get(63))
      {
        // The loop runs only for i = 62, so byte 62 is the only status byte examined.
        i = 62;
        while (i < 63)
        {
          if (inBuffer[i] == 0x17)
          {
            return inBuffer[1];
          }
          i++;
        }
      }
    }
    throw new GpsException("HID: Reading memory failed");
  }

  /**
   * Checks that the device uses per-interface class and that interface0 is a HID interface with
   * subclass and protocol 0. It then binds readRequest and writeRequest to the first interrupt IN
   * and OUT endpoints it finds and pauses 500 ms. doInBackground calls it only after openDevice
   * has succeeded and before any transfer.
   */
  private void openUsbEndpoints() throws GpsException
  {
    if (usbDevice.getDeviceClass() != UsbConstants.USB_CLASS_PER_INTERFACE)
      throw new GpsException("HID: Wrong device class");

    if (interface0.getInterfaceClass() != UsbConstants.USB_CLASS_HID)
      throw new GpsException("HID: Wrong control interface class");
    if (interface0.getInterfaceSubclass() != 0)
      throw new GpsException("HID: Wrong control interface subclass");
    if (interface0.getInterfaceProtocol() != 0)
      throw new GpsException("HID: Wrong control interface protocol");

    UsbEndpoint inEndp = null;
    UsbEndpoint outEndp = null;

    for (int i = 0; i < interface0.getEndpointCount(); i++)
    {
      UsbEndpoint endp = interface0.getEndpoint(i);
      if (endp.getType() != UsbConstants.USB_ENDPOINT_XFER_INT)
        continue;
      if (endp.getDirection() == UsbConstants.USB_DIR_IN)
      {
        // Only the first endpoint in each direction is kept; later endpoints with the same
        // direction are ignored.
        if (inEndp == null)
          inEndp = endp;
      }
      if (endp.getDirection() == UsbConstants.USB_DIR_OUT)
      {
        if (outEndp == null)
          outEndp = endp;
      }

    }

    if (inEndp == null)
      throw new GpsException("HID: Missing read endpoint");
    if (outEndp == null)
      throw new GpsException("HID: Missing write endpoint");

    readRequest = new UsbRequest();
    writeRequest = new UsbRequest();

    if (!readRequest.initialize(connection, inEndp))
      throw new GpsException("HID: Could not initialize USB read request");
    if (!writeRequest.initialize(connection, outEndp))
      throw new GpsException("HID: Could not initialize USB write request");

    pause(500);
  }

  /**
   * Classifies a stored waypoint record for sendWaypoints. It returns -1 at the list terminator
   * (name byte 0xFF), 0 for a deleted record (name byte 0x00) or for coordinates outside the raw
   * range, and 1 for a record to keep. The bounds ±900000000 and ±1800000000 are exclusive, so a
   * value equal to a bound is dropped.
   */
  private int checkWaypointSlot(byte[] block, int offset)
  {
    if ((block[offset + 10] & 0xFF) == 0xFF)
      return -1; // Waypoint list ends

    if ((block[offset + 10] & 0xFF) == 0x00)
      return 0; // Ignore deleted waypoint

    long lat = ParseUtil.readInt32AsLong(block[offset + 3], block[offset + 2], block[offset + 1], block[offset]);
    long lon = ParseUtil.readInt32AsLong(block[offset + 7], block[offset + 6], block[offset + 5], block[offset + 4]);

    if (lat < 900000000L && lat > -900000000L &&
      lon < 1800000000L && lon > -1800000000L)
      return 1;

    // Coordinates out of range
    return 0;
  }

  /**
   * Sends command 29 with a byte address in bytes 2..5 and waits for one reply, whose content is
   * not read. eraseWaypoints and sendWaypoints call it for each 4096-byte sector of the productId
   * 22355 list area.
   */
  private void eraseSector(int addr) throws GpsException
  {
    byte[] outBuffer = new byte[64];
    byte checksum;
    int i;

    outBuffer[0] = 1; // identifier
    outBuffer[1] = 29; // Erase sector
    outBuffer[2] = (byte)(addr & 0xFF);
    outBuffer[3] = (byte)((addr >> 8) & 0xFF);
    outBuffer[4] = (byte)((addr >> 16) & 0xFF);
    outBuffer[5] = (byte)((addr >> 24) & 0xFF);

    checksum = 0;
    for (i = 1; i < 63; i++)
    {
      checksum += outBuffer[i];
    }
    outBuffer[63] = checksum;

    ByteBuffer writeBuffer = ByteBuffer.allocate(65);
    writeBuffer.clear();
    writeBuffer.put(outBuffer);
    writeRequest.queue(writeBuffer, 64);

    if (!writeRequest.equals(connection.requestWait()))
      throw new GpsException("HID: Tx wait failed");

    ByteBuffer readBuffer = ByteBuffer.allocate(65);
    readBuffer.clear();
    readRequest.queue(readBuffer, 64);

    if (!readRequest.equals(connection.requestWait()))
      throw new GpsException("HID: Rx wait failed");
  }

  /**
   * Reads a whole 512-byte block by number with command 6. The block number goes in bytes 2..5,
   * the piece length in byte 6 and the offset inside the block in bytes 8..11, in pieces of at
   * most 61 bytes: eight of 61 bytes, then one of 24. Each piece is retried under the same
   * checksum and 0x17 rule as readMemoryByte.
   */
  private byte[] readBlock(int block) throws GpsException
  {
    byte[] rc = new byte[512];
    byte[] outBuffer = new byte[64];
    byte[] inBuffer = new byte[64];
    boolean failure;
    byte checksum;
    int qty;
    int i, found, offs;

    qty = 512;
    offs = 0;
    do
    {
      found = Math.min(qty, 61);

      outBuffer[0] = 1; // identifier
      outBuffer[1] = 6; // Read memory
      outBuffer[2] = (byte)block;
      outBuffer[3] = (byte)(block >> 8);
      outBuffer[4] = (byte)(block >> 16);
      outBuffer[5] = (byte)(block >> 24);
      outBuffer[6] = (byte)found; // read quantity
      outBuffer[7] = 0;
      outBuffer[8] = (byte)offs;
      outBuffer[9] = (byte)(offs >> 8);
      outBuffer[10] = (byte)(offs >> 16);
      outBuffer[11] = (byte)(offs >> 24);

      checksum = 0;
      for (i = 1; i < 63; i++)
      {
        checksum += outBuffer[i];
      }
      outBuffer[63] = checksum;

      failure = true;
      for (int retry = 0; retry < 10; retry++)
      {
        ByteBuffer writeBuffer = ByteBuffer.allocate(65);
        writeBuffer.clear();
        writeBuffer.put(outBuffer);
        writeRequest.queue(writeBuffer, 64);

        if (!writeRequest.equals(connection.requestWait()))
          throw new GpsException("HID: Tx wait failed");

        ByteBuffer readBuffer = ByteBuffer.allocate(65);
        readBuffer.clear();
        readRequest.queue(readBuffer, 64);

        if (!readRequest.equals(connection.requestWait()))
          throw new GpsException("HID: Rx wait failed");

        checksum = 0;
        i = 1;
        while (i < 63)
        {
          inBuffer[i] = readBuffer.get(i);
          checksum += inBuffer[i];
          i++;
        }

        if (checksum == readBuffer.get(63))
        {
          if (readBuffer.get(62) == 0x17)
          {
            failure = false;

            // The data starts at reply byte 1 and is copied to position offs, so each piece fills
            // the next part of rc.
            System.arraycopy(inBuffer, 1, rc, offs, found);
            break;
          }
        }
      }

      if (failure)
        throw new GpsException("HID: Reading block failed");

      offs += found;
      qty -= found;
    }
    while (qty > 0);

    return rc;
  }

  /**
   * Downloads byteCount bytes of a compressed track and unpacks its chunked container into the
   * plain file. The download requests at most 61 bytes at a time and never crosses the end of a
   * 512-byte block. The decoder checks an 8-byte signature, then walks 16-byte chunk headers: it
   * verifies each payload's checksum, takes the output size from a type 1 chunk and fills the
   * output from type 0x11 chunks. It throws on any framing, size or checksum problem, and on
   * cancellation between chunks.
   */
  private byte[] downloadAndDecodeIgc(int blockStart, int byteCount) throws GpsException
  {
    final int blk0 = 0x1827B0;
    byte[] byteData = new byte[byteCount];
    byte[] outBuffer = new byte[64];
    byte[] inBuffer = new byte[64];
    boolean failure;
    byte checksum;
    int qty, found, offs, i;
    long tNow = System.currentTimeMillis();

    // Each track slot spans 0x980 blocks. Example: blockStart 2 starts at block 0x1827B0 + 0x1300
    // = 0x183AB0.
    int dataBlock = blk0 + blockStart * 0x980;
    int dataOffset = 0;

    qty = byteCount;
    offs = 0;
    do
    {
      found = Math.min(qty, 61);

      // Keeps each request inside one block. Example: at offset 488 a 61-byte request is cut to 24
      // bytes; the offset then reaches 512 and moves to offset 0 of the next block.
      if (dataOffset + found > 512)
        found = 512 - dataOffset;

      outBuffer[0] = 1; // identifier
      outBuffer[1] = 6; // Read memory
      outBuffer[2] = (byte)dataBlock;
      outBuffer[3] = (byte)(dataBlock >> 8);
      outBuffer[4] = (byte)(dataBlock >> 16);
      outBuffer[5] = (byte)(dataBlock >> 24);
      outBuffer[6] = (byte)found; // read quantity
      outBuffer[7] = 0;
      outBuffer[8] = (byte)dataOffset;
      outBuffer[9] = (byte)(dataOffset >> 8);
      outBuffer[10] = (byte)(dataOffset >> 16);
      outBuffer[11] = (byte)(dataOffset >> 24);

      checksum = 0;
      for (i = 1; i < 63; i++)
      {
        checksum += outBuffer[i];
      }
      outBuffer[63] = checksum;

      failure = true;
      for (int retry = 0; retry < 10; retry++)
      {
        ByteBuffer writeBuffer = ByteBuffer.allocate(65);
        writeBuffer.clear();
        writeBuffer.put(outBuffer);
        writeRequest.queue(writeBuffer, 64);

        if (!writeRequest.equals(connection.requestWait()))
          throw new GpsException("HID: Tx wait failed");

        ByteBuffer readBuffer = ByteBuffer.allocate(65);
        readBuffer.clear();
        readRequest.queue(readBuffer, 64);

        if (!readRequest.equals(connection.requestWait()))
          throw new GpsException("HID: Rx wait failed");

        checksum = 0;
        i = 1;
        while (i < 63)
        {
          inBuffer[i] = readBuffer.get(i);
          checksum += inBuffer[i];
          i++;
        }

        if (checksum == readBuffer.get(63))
        {
          if (readBuffer.get(62) == 0x17)
          {
            failure = false;

            System.arraycopy(inBuffer, 1, byteData, offs, found);
            break;
          }
        }
      }

      if (failure)
        throw new GpsException("HID: Reading memory failed");

      dataOffset += found;
      if (dataOffset >= 512)
      {
        dataBlock++;
        dataOffset = 0;
      }

      // Progress is reported at most once per second. Advancing tNow by 1000, instead of resetting
      // it to the current time, keeps the reports on a steady one-second grid.
      if (System.currentTimeMillis() - tNow >= 1000)
      {
        tNow += 1000;
        publishProgress(statusKey, String.format(Locale.US, "Bytes remaining: %d", qty));
      }

      offs += found;
      qty -= found;
    }
    while (qty > 0);

    // The first 8 downloaded bytes must equal this signature exactly, or decoding stops.
    final byte[] fileHeader = { (byte)0x89,'6','P','K',0x0D,'\n',0x1A,'\n'};
    byte []fastArray = null;

    publishProgress(statusKey, String.format(Locale.US, "Decoding %d bytes", byteCount));
    pause(500);

    if (byteCount < 8)
      throw new GpsException("Decode: Too small file");

    for (int idx = 0; idx < 8; idx++)
    {
      if (byteData[idx] != fileHeader[idx])
        throw new GpsException("Decode: Wrong file format");
    }

    // Skip file header
    int index = 8;
    int bytesLeft = byteCount - index;

    int outputIndex = 0;
    int outputSize = -1;

    while (bytesLeft > 0)
    {
      if (cancelled || isCancelled())
        throw new GpsException("Task cancelled");

      if (bytesLeft < 16)
        throw new GpsException("Decode: Too few bytes left for header");

      // Chunk header layout: byte 0 is the type, bytes 2..3 the payload encoding, bytes 4..7 the
      // payload length and bytes 8..11 the checksum. Bytes 1 and 12..15 are not read.
      int type = ParseUtil.toUnsignedByte(byteData[index]);
      int packageKind = ParseUtil.toUnsignedShort(byteData[index + 3], byteData[index + 2]);
      long packageLength = ParseUtil.readUnsignedInt32(byteData[index + 7], byteData[index + 6], byteData[index + 5], byteData[index + 4]);
      long packageChecksum = ParseUtil.readUnsignedInt32(byteData[index + 11], byteData[index + 10], byteData[index + 9], byteData[index + 8]);

      // A length of 2^31 or more would not fit in an int, so it is rejected before the cast.
      if (packageLength >= 0x80000000L)
        throw new GpsException("Decode: Chunk size above 2G");

      int bytesPackage = (int)packageLength;

      index += 16;
      bytesLeft -= 16;

      if (bytesLeft < bytesPackage)
        throw new GpsException("Decode: Too few bytes left for chunk");

      // The checksum covers only the payload, not the 16-byte header.
      long checksum2 = ParseUtil.adler32(byteData, index, bytesPackage);

      if (checksum2 != packageChecksum)
        throw new GpsException("Decode: Bad chunk checksum");

      if (type == 0x00000001)
      {
        // File header
        if (bytesPackage > 10 && bytesPackage < 0x200)
        {
          // A type 1 chunk with an 11..511-byte payload defines the output: its first four bytes
          // give the size, and the output array is allocated once. A second such chunk is an
          // error, and type 1 chunks outside that length range are skipped.
          if (outputSize >= 0)
            throw new GpsException("Decode: Multiple headers");

          packageLength = ParseUtil.readUnsignedInt32(byteData[index + 3], byteData[index + 2], byteData[index + 1], byteData[index]);

          if (packageLength >= 0x80000000L)
            throw new GpsException("Decode: File size above 2G");
          if (packageLength == 0)
            throw new GpsException("Decode: Zero file size");

          outputSize = (int)packageLength;
          fastArray = new byte[outputSize];

          outputIndex = 0;
        }
      }
      else if (type == 0x00000011)
      {
        // File content
        if (outputSize > 0)
        {
          // Content chunks count only after a header; before one, outputSize is still -1 and they
          // are skipped. Encoding 0 copies the payload as is, encoding 1 decompresses it with
          // FastLz limited to the room left in the output, and any other encoding throws.
          if (packageKind == 0)
          {
            if (bytesPackage > 0)
            {
              System.arraycopy(byteData, index, fastArray, outputIndex, bytesPackage);

              outputIndex += bytesPackage;
            }
          }
          else if (packageKind == 1)
          {
            if (bytesPackage != 0)
            {
              byte[] fastLzBytes = new byte[bytesPackage];
              System.arraycopy(byteData, index, fastLzBytes, 0, bytesPackage);

              int sizeLeft = outputSize - outputIndex;
              try
              {
                byte[] fastLzArray = FastLz.decompress(fastLzBytes, sizeLeft);

                System.arraycopy(fastLzArray, 0, fastArray, outputIndex, fastLzArray.length);

                outputIndex += fastLzArray.length;
              }
              catch (LineParseException e)
              {
                throw new GpsException(e.formatMessage());
              }
            }
          }
          else
            throw new GpsException("Decode: Unknown chunk option");
        }
      } // Package Type 0x11

      // Every chunk, handled or skipped, is stepped over by its declared payload length.
      index += bytesPackage;
      bytesLeft -= bytesPackage;
    }

    // The final checks run in order: no header chunk, nothing written, then a total that differs
    // from the header size. Example: a 100-byte download is 8 signature bytes, a 28-byte header
    // chunk and a 64-byte content chunk, and the content must produce exactly the size named in
    // the header.
    if (outputSize < 0)
      throw new GpsException("Decode: Missing file data");

    if (outputIndex == 0)
      throw new GpsException("Decode: Zero file length");

    if (outputIndex != outputSize)
      throw new GpsException("Decode: Length mismatch");

    return fastArray;
  }

  /**
   * Reads qty0 bytes from a byte address with command 6, in pieces of at most 61 bytes, advancing
   * the address by each piece. Unlike readBlock it sends no offset field, and pieces may cross
   * 512-byte boundaries. Each piece is retried up to ten times under the same checksum and 0x17
   * test; a 512-byte read takes nine pieces, eight of 61 bytes and one of 24.
   */
  private byte[] readMemory(int addr0, int qty0) throws GpsException
  {
    byte[] rc = new byte[qty0];
    byte[] outBuffer = new byte[64];
    byte[] inBuffer = new byte[64];
    int qty = qty0;
    int addr = addr0;
    int offs = 0;
    int i, found;
    do
    {
      found = Math.min(qty, 61);

      outBuffer[0] = 1; // identifier
      outBuffer[1] = 6; // Read memory
      outBuffer[2] = (byte)(addr & 255);
      outBuffer[3] = (byte)(addr >> 8 & 255);
      outBuffer[4] = (byte)(addr >> 16 & 255);
      outBuffer[5] = (byte)(addr >> 24 & 255);
      outBuffer[6] = (byte)found; // read quantity

      byte checksum = 0;
      for (i = 1; i < 63; i++)
      {
        checksum += outBuffer[i];
      }
      outBuffer[63] = checksum;

      boolean failure = true;
      for (int retry = 0; retry < 10; retry++)
      {
        ByteBuffer writeBuffer = ByteBuffer.allocate(65);
        writeBuffer.clear();
        writeBuffer.put(outBuffer);
        writeRequest.queue(writeBuffer, 64);

        if (!writeRequest.equals(connection.requestWait()))
          throw new GpsException("HID: Tx wait failed");

        ByteBuffer readBuffer = ByteBuffer.allocate(65);
        readBuffer.clear();
        readRequest.queue(readBuffer, 64);

        if (!readRequest.equals(connection.requestWait()))
          throw new GpsException("HID: Rx wait failed");

        checksum = 0;
        for (i = 1; i < 63; i++)
        {
          inBuffer[i] = readBuffer.get(i);
          checksum += inBuffer[i];
        }

        if (checksum == readBuffer.get(63) && readBuffer.get(62) == 0x17)
        {
          failure = false;

          System.arraycopy(inBuffer, 1, rc, offs, found);
          break;
        }
      }

      if (failure)
        throw new GpsException("HID: Reading memory failed");

      qty -= found;

      addr += found;
      offs += found;
    }
    while (qty > 0);

    return rc;
  }

  /**
   * Writes a buffer in two stages. Command 11 reports carry up to 58 bytes each, with the running
   * offset in bytes 2..3, the count in byte 4 and the data from byte 5. A single command 13 report
   * then carries the target address in bytes 2..5. A 512-byte block takes nine staging reports (8
   * × 58 = 464, then 48). Replies are awaited, but their contents are not read.
   */
  private void writeDataBlock(int addr, byte[] bin) throws GpsException
  {
    byte[] outBuffer = new byte[64];
    final int writeQty = 58;
    byte checksum;
    int qty, index;
    int i, found;

    index = bin.length;
    qty = 0;
    while (index > 0)
    {
      found = Math.min(index, writeQty);

      outBuffer[0] = 1; // identifier
      outBuffer[1] = 11; // Write data
      outBuffer[2] = (byte)qty;
      outBuffer[3] = (byte)(qty >> 8);
      outBuffer[4] = (byte)found; // Byte count
      System.arraycopy(bin, qty, outBuffer, 5, found);

      checksum = 0;
      for (i = 1; i < 63; i++)
      {
        checksum += outBuffer[i];
      }
      outBuffer[63] = checksum;

      ByteBuffer writeBuffer = ByteBuffer.allocate(65);
      writeBuffer.clear();
      writeBuffer.put(outBuffer);
      writeRequest.queue(writeBuffer, 64);

      if (!writeRequest.equals(connection.requestWait()))
        throw new GpsException("HID: Tx wait failed");

      ByteBuffer readBuffer = ByteBuffer.allocate(65);
      readBuffer.clear();
      readRequest.queue(readBuffer, 64);

      if (!readRequest.equals(connection.requestWait()))
        throw new GpsException("HID: Rx wait failed");

      qty += found;
      index -= found;
    }

    outBuffer[0] = 1; // identifier
    outBuffer[1] = 13; // Copy buffer to memory
    outBuffer[2] = (byte)addr;
    outBuffer[3] = (byte)(addr >> 8);
    outBuffer[4] = (byte)(addr >> 16);
    outBuffer[5] = (byte)(addr >> 24);

    checksum = 0;
    for (i = 1; i < 63; i++)
    {
      checksum += outBuffer[i];
    }
    outBuffer[63] = checksum;

    ByteBuffer writeBuffer = ByteBuffer.allocate(65);
    writeBuffer.clear();
    writeBuffer.put(outBuffer);
    writeRequest.queue(writeBuffer, 64);

    if (!writeRequest.equals(connection.requestWait()))
      throw new GpsException("HID: Tx wait failed");

    ByteBuffer readBuffer = ByteBuffer.allocate(65);
    readBuffer.clear();
    readRequest.queue(readBuffer, 64);

    if (!readRequest.equals(connection.requestWait()))
      throw new GpsException("HID: Rx wait failed");
  }

  /**
   * Same two-stage write as writeDataBlock, but with 59-byte pieces: a one-byte offset in byte 2,
   * the count in byte 3 and the data from byte 4. Offsets above 255 would not fit in byte 2. The
   * 256-byte pages from sendWaypoints go out as four 59-byte pieces and one of 20, with the last
   * offset at 236.
   */
  private void writeDataBlockSmall(int addr, byte[] bin) throws GpsException
  {
    byte[] outBuffer = new byte[64];
    final int writeQty = 59;
    byte checksum;
    int qty, index;
    int i, found;

    index = bin.length;
    qty = 0;
    while (index > 0)
    {
      found = Math.min(index, writeQty);

      outBuffer[0] = 1; // identifier
      outBuffer[1] = 11; // Write data
      outBuffer[2] = (byte)qty;
      outBuffer[3] = (byte)found; // Byte count
      System.arraycopy(bin, qty, outBuffer, 4, found);

      checksum = 0;
      for (i = 1; i < 63; i++)
      {
        checksum += outBuffer[i];
      }
      outBuffer[63] = checksum;

      ByteBuffer writeBuffer = ByteBuffer.allocate(65);
      writeBuffer.clear();
      writeBuffer.put(outBuffer);
      writeRequest.queue(writeBuffer, 64);

      if (!writeRequest.equals(connection.requestWait()))
        throw new GpsException("HID: Tx wait failed");

      ByteBuffer readBuffer = ByteBuffer.allocate(65);
      readBuffer.clear();
      readRequest.queue(readBuffer, 64);

      if (!readRequest.equals(connection.requestWait()))
        throw new GpsException("HID: Rx wait failed");

      qty += found;
      index -= found;
    }

    outBuffer[0] = 1; // identifier
    outBuffer[1] = 13; // Copy buffer to memory
    outBuffer[2] = (byte)addr;
    outBuffer[3] = (byte)(addr >> 8);
    outBuffer[4] = (byte)(addr >> 16);
    outBuffer[5] = (byte)(addr >> 24);

    checksum = 0;
    for (i = 1; i < 63; i++)
    {
      checksum += outBuffer[i];
    }
    outBuffer[63] = checksum;

    ByteBuffer writeBuffer = ByteBuffer.allocate(65);
    writeBuffer.clear();
    writeBuffer.put(outBuffer);
    writeRequest.queue(writeBuffer, 64);

    if (!writeRequest.equals(connection.requestWait()))
      throw new GpsException("HID: Tx wait failed");

    ByteBuffer readBuffer = ByteBuffer.allocate(65);
    readBuffer.clear();
    readRequest.queue(readBuffer, 64);

    if (!readRequest.equals(connection.requestWait()))
      throw new GpsException("HID: Rx wait failed");
  }

  /**
   * Decodes one stored waypoint record at offset. For a deleted record (name byte 0), or for raw
   * coordinates outside ±900000000 latitude or ±1800000000 longitude, it returns a fresh Waypoint
   * with isSelected as constructed. Otherwise it returns a filled Waypoint with isSelected true,
   * and readWaypoints keeps only those.
   */
  private Waypoint parseWaypoint(byte[] block, int offset)
  {
    int k;

    Waypoint rp = new Waypoint();

    // Test if waypoint deleted
    if (block[offset + 10] == 0)
      return rp;

    long lat = ParseUtil.readInt32AsLong(block[offset + 3], block[offset + 2], block[offset + 1], block[offset]);
    long lon = ParseUtil.readInt32AsLong(block[offset + 7], block[offset + 6], block[offset + 5], block[offset + 4]);

    // Test if meaningful GPS coordinates
    if (lat >= 900000000L || lat <= -900000000L)
      return rp;
    if (lon >= 1800000000L || lon <= -1800000000L)
      return rp;

    rp.latitude = lat * 1.74532925199433e-09;
    rp.longitude = lon * 1.74532925199433e-09;
    rp.elevation = ParseUtil.readInt16(block[offset + 9], block[offset + 8]);

    // The short name takes at most six bytes from offset 10 and stops at a zero or a space. The
    // description reads up to 28 bytes from offset 20 in the 52-byte layout, otherwise the whole
    // 10-byte field from offset 10. Example: the field "AB01 Hill" gives name "AB01" and, in the
    // 20-byte layout, description "AB01 Hill".
    StringBuilder compId = new StringBuilder();
    for (int i = 0; i < 6; i++)
    {
      k = block[offset + 10 + i];
      if (k == 0 || k == 0x20)
        break;
      compId.append(CharTable.chars[k + 128]);
    }
    rp.name = compId.toString();

    StringBuilder fullName = new StringBuilder();
    if (evolutionMarked)
    {
      for (int i = 0; i < 28; i++)
      {
        k = block[offset + 20 + i];
        if (k == 0)
          break;
        fullName.append(CharTable.chars[k + 128]);
      }
    }
    else
    {
      for (int i = 0; i < 10; i++)
      {
        k = block[offset + 10 + i];
        if (k == 0)
          break;
        fullName.append(CharTable.chars[k + 128]);
      }
    }
    rp.description = fullName.toString();

    rp.isSelected = true;
    return rp;
  }

  /**
   * Loads syride.raw from the GpsDump folder under the public Downloads directory. Each failure
   * (storage not mounted, folder or file missing, read error) becomes a GpsException with a short
   * message.
   */
  private byte[] readStoredRawFile() throws GpsException
  {
    byte[] fileBytes = null;

    String state = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(state))
    {
      String fullPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/GpsDump";

      File folder = new File(fullPath);
      if (!folder.exists())
        throw new GpsException("Folder does not exist");

      try
      {
        File file = new File(folder, "syride.raw");

        fileBytes = FileUtils.readFileToByteArray(file);
      }
      catch (FileNotFoundException e)
      {
        throw new GpsException("File does not exist");
      }
      catch (IOException e)
      {
        throw new GpsException("File IOException");
      }
    }
    else
      throw new GpsException("Failed to get external storage state");

    return fileBytes;
  }

  /**
   * Sends command 0 and returns reply bytes 1..4 as an unsigned 32-bit number, under the same
   * ten-attempt checksum and 0x17 rule as readMemoryByte.
   */
  private long readSerialNumber() throws GpsException
  {
    byte[] outBuffer = new byte[64];
    byte[] inBuffer = new byte[64];
    byte checksum;
    int i;

    outBuffer[0] = 1; // identifier
    outBuffer[1] = 0; // Get serial number

    checksum = 0;
    for (i = 1; i < 63; i++)
    {
      checksum += outBuffer[i];
    }
    outBuffer[63] = checksum;

    for (int retry = 0; retry < 10; retry++)
    {
      ByteBuffer writeBuffer = ByteBuffer.allocate(65);
      writeBuffer.clear();
      writeBuffer.put(outBuffer);
      writeRequest.queue(writeBuffer, 64);

      if (!writeRequest.equals(connection.requestWait()))
        throw new GpsException("HID: Tx wait failed");

      ByteBuffer readBuffer = ByteBuffer.allocate(65);
      readBuffer.clear();
      readRequest.queue(readBuffer, 64);

      if (!readRequest.equals(connection.requestWait()))
        throw new GpsException("HID: Rx wait failed");

      checksum = 0;
      i = 1;
      while (i < 63)
      {
        inBuffer[i] = readBuffer.get(i);
        checksum += inBuffer[i];
        i++;
      }

      if (checksum == readBuffer.get(63))
      {
        i = 62;
        while (i < 63)
        {
          if (inBuffer[i] == 0x17)
          {
            return ParseUtil.readUnsignedInt32(inBuffer[4], inBuffer[3], inBuffer[2], inBuffer[1]);
          }
          i++;
        }
      }
    }
    throw new GpsException("HID: Reading serial number failed");
  }

  /**
   * Sends command 9 and packs the major number from reply bytes 1..2 into the high 16 bits and the
   * minor number from bytes 5..6 into the low 16 bits. readProductInfo splits the word with a
   * shift and a mask.
   */
  private int readFirmwareVersion() throws GpsException
  {
    byte[] outBuffer = new byte[64];
    byte[] inBuffer = new byte[64];
    byte checksum;
    int i;

    outBuffer[0] = 1; // identifier
    outBuffer[1] = 9; // Get SW version

    checksum = 0;
    for (i = 1; i < 63; i++)
    {
      checksum += outBuffer[i];
    }
    outBuffer[63] = checksum;

    for (int retry = 0; retry < 10; retry++)
    {
      ByteBuffer writeBuffer = ByteBuffer.allocate(65);
      writeBuffer.clear();
      writeBuffer.put(outBuffer);
      writeRequest.queue(writeBuffer, 64);

      if (!writeRequest.equals(connection.requestWait()))
        throw new GpsException("HID: Tx wait failed");

      ByteBuffer readBuffer = ByteBuffer.allocate(65);
      readBuffer.clear();
      readRequest.queue(readBuffer, 64);

      if (!readRequest.equals(connection.requestWait()))
        throw new GpsException("HID: Rx wait failed");

      checksum = 0;
      i = 1;
      while (i < 63)
      {
        inBuffer[i] = readBuffer.get(i);
        checksum += inBuffer[i];
        i++;
      }

      if (checksum == readBuffer.get(63))
      {
        i = 62;
        while (i < 63)
        {
          if (inBuffer[i] == 0x17)
          {
            return (ParseUtil.toUnsignedShort(inBuffer[2], inBuffer[1]) << 16) +
              ParseUtil.toUnsignedShort(inBuffer[6], inBuffer[5]);
          }
          i++;
        }
      }
    }
    throw new GpsException("HID: Reading SW version failed");
  }

  /**
   * Sends command 3. The count comes back in a single reply byte, so at most 255 tracks can be
   * reported; readTrackList caps the count further at 100.
   */
  private int readTrackCount() throws GpsException
  {
    byte[] outBuffer = new byte[64];
    byte[] inBuffer = new byte[64];
    byte checksum;
    int i;

    outBuffer[0] = 1; // identifier
    outBuffer[1] = 3; // Get track list count

    checksum = 0;
    for (i = 1; i < 63; i++)
    {
      checksum += outBuffer[i];
    }
    outBuffer[63] = checksum;

    for (int retry = 0; retry < 10; retry++)
    {
      ByteBuffer writeBuffer = ByteBuffer.allocate(65);
      writeBuffer.clear();
      writeBuffer.put(outBuffer);
      writeRequest.queue(writeBuffer, 64);

      if (!writeRequest.equals(connection.requestWait()))
        throw new GpsException("HID: Tx wait failed");

      ByteBuffer readBuffer = ByteBuffer.allocate(65);
      readBuffer.clear();
      readRequest.queue(readBuffer, 64);

      if (!readRequest.equals(connection.requestWait()))
        throw new GpsException("HID: Rx wait failed");

      checksum = 0;
      i = 1;
      while (i < 63)
      {
        inBuffer[i] = readBuffer.get(i);
        checksum += inBuffer[i];
        i++;
      }

      if (checksum == readBuffer.get(63))
      {
        i = 62;
        while (i < 63)
        {
          if (inBuffer[i] == 0x17)
          {
            // The count is reply byte 1, taken as unsigned.
            return inBuffer[1] & 0xFF;
          }
          i++;
        }
      }
    }
    throw new GpsException("HID: Reading track count failed");
  }

  /**
   * Sends command 5 with a zero-based track index in byte 2 and decodes one track header. Start
   * seconds come from bytes 1..4 and the point count from bytes 9..10 for every product. For
   * productId 22360 the slot is 16 bits in bytes 7..8 and the compressed length sits in bytes
   * 21..24; for the others the slot is byte 7 alone and byteCount is 0.
   */
  private TrackInfo readTrackInfo(byte trackIndex) throws GpsException
  {
    byte[] outBuffer = new byte[64];
    byte[] inBuffer = new byte[64];
    byte checksum;
    int i;

    outBuffer[0] = 1; // identifier
    outBuffer[1] = 5; // Get track list item
    outBuffer[2] = trackIndex;

    checksum = 0;
    for (i = 1; i < 63; i++)
    {
      checksum += outBuffer[i];
    }
    outBuffer[63] = checksum;

    for (int retry = 0; retry < 10; retry++)
    {
      ByteBuffer writeBuffer = ByteBuffer.allocate(65);
      writeBuffer.clear();
      writeBuffer.put(outBuffer);
      writeRequest.queue(writeBuffer, 64);

      if (!writeRequest.equals(connection.requestWait()))
        throw new GpsException("HID: Tx wait failed");

      ByteBuffer readBuffer = ByteBuffer.allocate(65);
      readBuffer.clear();
      readRequest.queue(readBuffer, 64);

      if (!readRequest.equals(connection.requestWait()))
        throw new GpsException("HID: Rx wait failed");

      checksum = 0;
      i = 1;
      while (i < 63)
      {
        inBuffer[i] = readBuffer.get(i);
        checksum += inBuffer[i];
        i++;
      }

      if (checksum == readBuffer.get(63))
      {
        i = 62;
        while (i < 63)
        {
          if (inBuffer[i] == 0x17)
          {
            TrackInfo trackInfo = new TrackInfo();

            // The 1000L literal keeps the multiplication in long arithmetic, so a large seconds
            // count cannot overflow an int.
            trackInfo.startMillis = ParseUtil.readUnsignedInt32(inBuffer[4], inBuffer[3], inBuffer[2], inBuffer[1]) * 1000L;
            trackInfo.pointCount = ParseUtil.toUnsignedShort(inBuffer[10], inBuffer[9]);

            if (productId == 22360)
            {
              trackInfo.slot = ParseUtil.toUnsignedShort(inBuffer[8], inBuffer[7]);

              long lenBytes = ParseUtil.readUnsignedInt32(inBuffer[24], inBuffer[23], inBuffer[22], inBuffer[21]);

              if (lenBytes >= 0x80000000L)
                throw new GpsException("Compressed size > 2GB");

              trackInfo.byteCount = (int)lenBytes;
            }
            else
            {
              trackInfo.slot = ParseUtil.toUnsignedByte(inBuffer[7]);

              trackInfo.byteCount = 0;
            }

            return trackInfo;
          }
          i++;
        }
      }
    }
    throw new GpsException("HID: Reading track info failed");
  }

  /**
   * Downloads and decodes one track for products other than 22360; rt is the one-based number
   * shown in the track list. It computes the stored size from the point count and fetches the
   * bytes, through a chain of 64 KiB segments on productId 22355 or with one contiguous read
   * otherwise. It then rebuilds the points from a full record at every 60th point and delta
   * records in between, spaced 1000 ms from startMillis.
   */
  private TrackLog downloadTrackLog(int rt) throws GpsException
  {
    int numBytes;
    int s;
    long timeStamp;
    TrackInfo trackInfo = readTrackInfo((byte)(rt - 1));

    byte[] memo;

    if (productId == 22355)
    {
      // Determine track log size
      numBytes = 0;
      // Each point takes 15 bytes (14 on older firmware), each 60-point group has one full record
      // that is 6 bytes (5) longer, and 8 header bytes come first. Example: 120 points on newer
      // firmware need 6 * 2 + 15 * 120 + 8 = 1820 bytes.
      if (isNewFirmware)
        numBytes += 6 * ((trackInfo.pointCount + 59) / 60) + 15 * trackInfo.pointCount + 8;
      else
        numBytes += 5 * ((trackInfo.pointCount + 59) / 60) + 14 * trackInfo.pointCount + 8;

      byte[] buffer = new byte[numBytes];
      int pos = 0;

      // Segment slot starts at byte address slot * 65536. Its byte 3 names the next segment and
      // its first 24 bytes are a header, which leaves 65512 data bytes per segment; the chain ends
      // when the next-segment byte is 0xFF.
      int addr = trackInfo.slot << 16;

      int block;
      do
      {
        // Number of the next memory block in the chain
        block = 0xff & readMemoryByte(addr + 3);
        addr += 24;

        s = Math.min(numBytes, 65536 - 24);

        // Read track log from memory
        System.arraycopy(readMemory(addr, s), 0, buffer, pos, s);

        pos += s;
        numBytes -= s;
        // The next segment number is turned into a byte address the same way as the first one.
        addr = block << 16;
      }
      while (block != 0xFF);
      memo = buffer;
    }
    else
    {
      // Determine track log size
      numBytes = 0;
      // Because + binds tighter than <<, the contiguous read below starts at byte address (0x980 *
      // slot + 0x8864) * 512, so consecutive slots lie 0x980 blocks apart.
      if (isNewFirmware)
        numBytes += 6 * ((trackInfo.pointCount + 59) / 60) + 15 * trackInfo.pointCount + 8;
      else
        numBytes += 5 * ((trackInfo.pointCount + 59) / 60) + 14 * trackInfo.pointCount + 8;

      // Read track log from memory
      memo = readMemory(0x980 * trackInfo.slot + 0x8864 << 9, numBytes);
    }

    // Decoding skips the 8 header bytes counted in the size. lat0, lon0, alt0 and baro0 carry over
    // from record to record, so the records must be decoded strictly in order.
    int pos = 8;
    timeStamp = trackInfo.startMillis;
    int markerIndex = 0;
    long lat0 = 0;
    long lon0 = 0;
    int alt0 = 0;
    int baro0 = 0;

    TrackLog trackLog = new TrackLog();
    while (markerIndex < trackInfo.pointCount)
    {
      Fix fix = new Fix();

      // Points 0, 60, 120 and so on are full records with absolute values, 21 bytes long (19 on
      // older firmware). Their multi-byte fields are passed to ParseUtil in the opposite byte
      // order from the waypoint and route records.
      if ((markerIndex % 60) == 0)
      {
        // Full record
        lat0 = ParseUtil.readInt32AsLong(memo[pos], memo[pos + 1], memo[pos + 2], memo[pos + 3]);
        lon0 = ParseUtil.readInt32AsLong(memo[pos + 4], memo[pos + 5], memo[pos + 6], memo[pos + 7]);
        alt0 = ParseUtil.readInt16(memo[pos + 8], memo[pos + 9]);
        if (isNewFirmware)
        {
          baro0 = ParseUtil.readInt16(memo[pos + 10], memo[pos + 11]);
          pos += 21;
        }
        else
          pos += 19;
      }
      else
      {
        // Delta record
        lat0 -= (long)ParseUtil.readInt16(memo[pos], memo[pos + 1]);
        // Delta records subtract a signed 16-bit step from each coordinate and a signed byte from
        // altitude and pressure. They are 15 bytes long (14 on older firmware), of which only the
        // first 6 (5) are read.
        lon0 -= (long)ParseUtil.readInt16(memo[pos + 2], memo[pos + 3]);
        alt0 -= memo[pos + 4];
        if (isNewFirmware)
        {
          baro0 -= memo[pos + 5];
          pos += 15;
        }
        else
          pos += 14;
      }

      fix.timestamp = timeStamp;
      fix.latitude = lat0 * 1.74532925199433e-09;
      fix.longitude = lon0 * 1.74532925199433e-09;
      fix.altitude = alt0;
      if (isNewFirmware)
        fix.pressure = baro0;
      else
        fix.pressure = 0;

      // Test if meaningful GPS coordinates
      if (fix.latitude > 0.00872664625997 || fix.latitude < -0.00872664625997 ||
            fix.longitude > 0.00872664625997 || fix.longitude < -0.00872664625997)
      {
        // A point is kept when either coordinate lies outside ±0.00872664625997, which equals a
        // raw count of 5,000,000 times the scale factor. Points with both coordinates inside that
        // band are dropped but still advance the timestamp.
        trackLog.markers.add(fix);
      }

      timeStamp += 1000;
      markerIndex++;
    }
    return trackLog;
  }

  /**
   * Empties the waypoint list. On productId 22355 it erases the six 4096-byte sectors from 0x1A000
   * to 0x1F000, the 0x6000 bytes that readWaypoints reads. On 22356 it writes an all-0xFF block at
   * 0x7400, the first block readWaypoints scans, whose 0xFF name byte ends the list at once. Other
   * products get an all-0xFF block at 0x1827B0, carrying the list tag in bytes 508..511 when
   * evolutionMarked is set.
   */
  private void eraseWaypoints() throws GpsException
  {
    int block, limit, sectorStep;
    publishProgress(statusKey, "Erasing waypoint list");

    if (productId == 22355) // SYS Nav
    {
      limit = 0x1FFFF;
      sectorStep = 4096;

      for (block = 0x1A000; block < limit; block += sectorStep)
        eraseSector(block);
    }
    else
    {
      if (productId == 22356) // SYS Nav V3
      {
        // Fill one block
        byte[] binData = new byte[512];
        Arrays.fill(binData, (byte)0xFF);

        writeDataBlock(0x7400, binData);
      }
      else
      {
        // Fill one block
        byte[] binData = new byte[512];
        Arrays.fill(binData, (byte)0xFF);

        // Waypoint list tag: 0xFEFEFEFE
        if (evolutionMarked)
        {
          binData[511] = (byte)0xFE;
          binData[510] = (byte)0xFE;
          binData[509] = (byte)0xFE;
          binData[508] = (byte)0xFE;
        }

        writeDataBlock(0x1827B0, binData);
      }
    }

    pause(500);

    publishProgress(statusKey, "Waypoint list erased");
  }

  /**
   * Lists and downloads routes on productId 22360. With a device it scans 80 route slots of 12
   * blocks from block 0x10FC65 and lists those whose first four bytes are 0xFE. After
   * waitForRouteList sets selectedIndex, it reads the chosen slot's 12 blocks into block2 and
   * decodes the header and the 68-byte waypoint records into downloadedRoute, checking the
   * speed-section and goal indexes.
   */
  private void readRouteList() throws GpsException
  {
    int slot;
    int ri, rt;
    int k;
    StringBuilder routeName;
    int numWaypoints;

    Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));

    routeList = new ArrayList<>();

    byte[] block2 = new byte[6 * 1024];

    if (usbDevice != null)
    {
      slot = 0;
      // Slot n starts at block 0x10FC65 + 12n; the last one, slot 79, starts at 0x110019.
      rt = 0x10FC65;
      do
      {
        // Test if route exists
        byte[] block = readBlock(rt);

        // Route tag 0xFEFEFEFE
        if ((block[0] & 0xFF) == 0xFE) if ((block[1] & 0xFF) == 0xFE)
          if ((block[2] & 0xFF) == 0xFE) if ((block[3] & 0xFF) == 0xFE)
          {
            // Byte 4 is the waypoint count, bytes 5..36 the name and bytes 40..43 the save time in
            // seconds, as uploadRoute writes them.
            numWaypoints = block[4];

            routeName = new StringBuilder();
            ri = 5;
            while (ri < 37)
            {
              k = block[ri];
              if (k == 0)
                break;
              routeName.append(CharTable.chars[k + 128]);
              ri++;
            }

            long timeMillis = (ParseUtil.readUnsignedInt32(block[43], block[42], block[41], block[40])) * 1000L;

            now.clear(); // Ensure all fields are set
            now.setTimeInMillis(timeMillis);

            // The two-digit slot number leads the line because the selection code below parses the
            // first two characters back into a block number.
            String routeTitle = String.format(Locale.US, "%02d %d.%02d.%02d %02d:%02d:%02d\n" +
                "\"%s\" (%d wpts)", slot, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
              now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
              now.get(Calendar.SECOND), routeName, numWaypoints);

            routeList.add(routeTitle);
          }

        slot++;
        rt += 12;
      }
      while (rt <= 0x110019);
    }
    else
    {
      String state = Environment.getExternalStorageState();

      if (Environment.MEDIA_MOUNTED.equals(state))
      {
        String fullPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/GpsDump";

        File folder = new File(fullPath);
        if (!folder.exists())
          throw new GpsException("Folder does not exist");

        try
        {
          File file = new File(folder, "syride.raw");

          block2 = FileUtils.readFileToByteArray(file);
        }
        catch (FileNotFoundException e)
        {
          throw new GpsException("File does not exist");
        }
        catch (IOException e)
        {
          throw new GpsException("File IOException");
        }
      }
      else
        throw new GpsException("Failed to get external storage state");

      // Without a device the whole file is treated as a single route image laid out like the 12
      // device blocks. One line without a slot number is listed, and block2 is decoded directly
      // once a line is chosen.
      numWaypoints = block2[4];

      routeName = new StringBuilder();
      ri = 5;
      while (ri < 37)
      {
        k = block2[ri];
        if (k == 0)
          break;
        routeName.append(CharTable.chars[k + 128]);
        ri++;
      }

      long timeMillis = (ParseUtil.readUnsignedInt32(block2[43], block2[42], block2[41], block2[40])) * 1000L;

      now.clear(); // Ensure all fields are set
      now.setTimeInMillis(timeMillis);

      String routeTitle = String.format(Locale.US, "%d.%02d.%02d %02d:%02d:%02d\n" +
          "\"%s\" (%d wpts)", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
        now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
        now.get(Calendar.SECOND), routeName, numWaypoints);

      routeList.add(routeTitle);
    }

    if (routeList.size() == 0)
      throw new GpsException("No routes found");

    waitForRouteList();
    // A negative selectedIndex returns without touching downloadedRoute.
    if (selectedIndex < 0)
      return;

    if (usbDevice != null)
    {
      String item = routeList.get(selectedIndex);
      // Rebuilds the block number from the line's two leading digits. Example: "03" gives 3 * 12 +
      // 0x10FC65.
      rt = (item.charAt(0) - '0') * 10 + (item.charAt(1) - '0');
      rt *= 12;
      rt += 0x10FC65;

      for (k = 0; k < 12; k++)
      {
        System.arraycopy(readBlock(rt), 0, block2, k * 512, 512);

        rt++;
      }
    }

    numWaypoints = block2[4];
    if (numWaypoints == 0)
      throw new GpsException("No waypoints");

    routeName = new StringBuilder();
    ri = 5;
    while (ri < 37)
    {
      k = block2[ri];
      if (k == 0)
        break;
      routeName.append(CharTable.chars[k + 128]);
      ri++;
    }
    downloadedRoute.name = routeName.toString();

    // Bytes 60..63 hold the start delay in seconds, which uploadRoute writes as the start
    // waypoint's minutes times 60; dividing by 60 gives minutes again.
    int routeDelta = ParseUtil.readInt32(block2[63], block2[62], block2[61], block2[60]);
    int delta = routeDelta / 60;

    int sss, ess, goal;
    boolean toSss, toEss;

    sss = ParseUtil.toUnsignedByte(block2[65]); // Start Of Speed Section (SSS)
    ess = ParseUtil.toUnsignedByte(block2[66]); // End Of Speed Section (ESS)
    goal = ParseUtil.toUnsignedByte(block2[67]); // Goal
    toSss = (block2[68] & 0x1) != 0;
    toEss = (block2[68] & 0x2) != 0;

    // With one waypoint both speed-section indexes must be 0. Otherwise the start must be waypoint
    // 0 or 1 and the end the last or the second-to-last waypoint, and the goal must always be the
    // last one. A set bit 0 in byte 68 requires a start index other than 0, and a set bit 1
    // requires an end index other than the last.
    if (numWaypoints == 1)
    {
      if (sss != 0)
        throw new GpsException("Bad SSS index");
      if (ess != 0)
        throw new GpsException("Bad ESS index");
    }
    else
    {
      if (sss != 0 && sss != 1)
        throw new GpsException("Bad SSS index");
      if (ess != numWaypoints - 1 && ess != numWaypoints - 2)
        throw new GpsException("Bad ESS index");
    }

    if (goal != numWaypoints - 1)
      throw new GpsException("Bad goal index");
    if (toSss)
      if (sss == 0)
        throw new GpsException("Bad takeoff flag");
    if (toEss)
      if (ess == numWaypoints - 1)
        throw new GpsException("Bad goal flag");

    // Bytes 69 and 70 are turned into unsigned values 0..255 by adding 256 to negative bytes.
    int startParam, startMode;
    if (block2[69] < 0)
      startParam = block2[69] + 256;
    else
      startParam = block2[69];
    if (block2[70] < 0)
      startMode = block2[70] + 256;
    else
      startMode = block2[70];

    for (ri = 0; ri < numWaypoints; ri++)
    {
      byte goalShape = 0;
      // Waypoint records are 68 bytes, seven per 512-byte block, starting at block 1 of the image.
      // Example: waypoint 8 starts at 512 + 512 + 68 = 1092.
      int sblk = 512 + (ri / 7) * 512 + ri % 7 * 68;

      RoutePoint rp = new RoutePoint();

      long lat = ParseUtil.readInt32AsLong(block2[sblk + 3], block2[sblk + 2], block2[sblk + 1], block2[sblk + 0]);
      long lon = ParseUtil.readInt32AsLong(block2[sblk + 7], block2[sblk + 6], block2[sblk + 5], block2[sblk + 4]);

      rp.latitude = lat * 1.74532925199433e-09;
      rp.longitude = lon * 1.74532925199433e-09;
      rp.altitude = ParseUtil.readInt16(block2[sblk + 9], block2[sblk + 8]);

      StringBuilder wptName = new StringBuilder();
      k = 10;
      while (k < 20)
      {
        if (block2[sblk + k] == 0)
          break;
        wptName.append(CharTable.chars[block2[sblk + k] + 128]);
        k++;
      }
      rp.description = wptName.toString();
      // The radius is 32 bits at record bytes 48..51, the shape is byte 52 (0..2), and mode byte
      // 56 maps 1, 4 and 5 to modes 0, 1 and 2; any other shape or mode aborts the download.
      rp.radius = ParseUtil.readInt32(block2[sblk + 51], block2[sblk + 50], block2[sblk + 49], block2[sblk + 48]);

      goalShape = block2[sblk + 52];
      if (goalShape < 0 || goalShape > 2)
        throw new GpsException("Bad wpt shape type");

      if (block2[sblk + 56] == 1)
        rp.mode = 0;
      else if (block2[sblk + 56] == 4)
        rp.mode = 1;
      else if (block2[sblk + 56] == 5)
        rp.mode = 2;
      else
        throw new GpsException("Bad wpt mode");

      // Roles are assigned in this order and later rules win: the first waypoint gets 0, the last
      // gets 4 or 5 (5 when its shape is 2), the start index gets 2 with its time settings, and
      // the end index gets 3. Example: three waypoints with start 1 and end 2 get roles 0, 2 and
      // 3, the end overriding the goal role.
      if (ri == 0)
        rp.role = 0;
      if (ri == numWaypoints - 1)
      {
        if (goalShape == 2)
          rp.role = 5;
        else
          rp.role = 4;
      }
      if (ri == sss)
      {
        rp.role = 2;
        rp.startTime = delta;
        rp.startMode = startMode;
        rp.startParam = startParam;
      }
      if (ri == ess)
        rp.role = 3;

      downloadedRoute.waypoints.add(rp);
    }
  }

  /**
   * Reads the firmware version and serial number and sets the flags that every later step depends
   * on. It fills deviceInfo and sets isNewFirmware: version 1.21 or later for productId 22355,
   * 3.16 or later for 22356, always true for others. For products other than 22355 and 22356,
   * evolutionMarked comes from bytes 508..511 of block 0x10F649.
   */
  private void readProductInfo() throws GpsException
  {
    publishProgress(statusKey, "Reading product data");

    int version = readFirmwareVersion();
    // Example: a version word of 0x00010015 splits into major 1 and minor 21, and the summary then
    // ends with "SW 1.21".
    int major = version >> 16;
    int minor = version & 0xFFFF;

    deviceInfo = new DeviceInfo();
    deviceInfo.manufacturer = "Syride";

    if (productId == 22355)
    {
      deviceInfo.model = "Syride SYS'Nav";
      isNewFirmware = major > 1 || (major == 1 && minor >= 21);
      evolutionMarked = false;
    }
    else if (productId != 22356)
    {
      deviceInfo.model = "Syride SYS'Evolution";
      isNewFirmware = true;

      // First waypoint block carries the list tag 0xFEFEFEFE
      byte[] block = readBlock(0x10F649);
      evolutionMarked = block[508] == (byte)0xFE && block[509] == (byte)0xFE &&
        block[510] == (byte)0xFE && block[511] == (byte)0xFE;
    }
    else
    {
      deviceInfo.model = "Syride SYS'Nav V3";
      isNewFirmware = major > 3 || (major == 3 && minor >= 16);
      evolutionMarked = false;
    }

    deviceInfo.serialNumber = String.format(Locale.US, "SNR %d", readSerialNumber());
    deviceInfo.summary = String.format(Locale.US, "%s, %s, SW %d.%d", deviceInfo.model,
      deviceInfo.serialNumber, major, minor);
    publishProgress(infoKey, deviceInfo.summary);
  }

  /**
   * Mode 2 path. Downloads each track number returned by nextTrackNumber, until it returns 0 or
   * less, and merges them into trackLog with appendTrackLog. It then computes statistics and
   * best-route data over the merged markers. productId 22360 tracks are fetched as compressed IGC
   * and parsed; the others use downloadTrackLog.
   */
  private void downloadTrackLogs() throws GpsException
  {
    trackLog.deviceInfo = deviceInfo;
    int validation = 5;
    int igcCount = 0;
    boolean first = true;

    while (true)
    {
      int rt = nextTrackNumber();
      if (rt <= 0)
        break;

      // Every track after the first waits one second before its download starts.
      if (first)
        first = false;
      else
        pause(1000);

      publishProgress(statusKey, String.format(Locale.US, "Reading track %d", rt));

      if (productId == 22360)
      {
        TrackInfo trackInfo = readTrackInfo((byte)(rt - 1));
        int byteCount = trackInfo.byteCount;
        // A zero compressed length aborts the whole merge, whereas downloadTracks only skips such
        // a track.
        if (byteCount == 0)
          throw new GpsException("No data to download");

        byte[] igcData = downloadAndDecodeIgc(trackInfo.slot, byteCount);
        TrackLog trackLog2;
        try
        {
          trackLog2 = ParseUtil.parseIgcTrack(igcData);
        }
        catch (LineParseException e)
        {
          throw new GpsException(e.formatMessage());
        }

        if (!trackLog2.markers.isEmpty())
        {
          // validateIgc runs for every IGC track that has points, but from the second one on its
          // result is replaced by 0 and the buffer is cleared. The merged log keeps raw IGC bytes
          // only when exactly one IGC track had points.
          validation = validateIgc(rt, igcData, deviceInfo.summary, appVersion);
          appendTrackLog(trackLog2);

          // Raw IGC data is only kept for a single track
          if (++igcCount > 1)
          {
            trackLog.buffer = null;
            validation = 0;
            continue;
          }
          trackLog.manufacturerCode = trackLog2.manufacturerCode;
          trackLog.buffer = igcData;
        }
        continue;
      }

      appendTrackLog(downloadTrackLog(rt));
    }

    // A merge with no markers throws here, so the statistics below always see at least one marker.
    if (trackLog.markers.size() == 0)
      throw new GpsException("Missing tracklog data");

    trackLog.taskStatus = computeStats(trackLog.markers);
    TrackStats info = trackLog.taskStatus;
    // hasBaroAltitude follows isNewFirmware, which readProductInfo always sets for productId
    // 22360, the IGC path.
    info.hasBaroAltitude = isNewFirmware;
    info.valid = true;
    info.sourceType = validation;

    publishProgress(statusKey, "Calculating statistics");
    trackLog.statistics = RouteFinder.findBestRoute(trackLog.markers, loopFlightGap, faiGreatestDistance);
    pause(500);

    if (calculateTriangles)
    {
      publishProgress(statusKey, "Calculating best triangles");
      trackLog.statistics.bestTriangles = RouteFinder.findBestPolygon(trackLog.markers, loopFlightGap);
      pause(500);
    }
  }

  /**
   * Builds trackList with one line for each of the first 100 tracks at most. A line holds the
   * one-based number, the start date and time in UTC, and the duration taken from the point count.
   * Example: 3725 points show as 01:02:05.
   */
  private void readTrackList() throws GpsException
  {
    int count = readTrackCount();
    if (count == 0)
      throw new GpsException("Missing tracklist");
    if (count > 100)
      count = 100;

    trackList = new ArrayList<>();
    Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));

    for (int rt = 0; rt < count; rt++)
    {
      TrackInfo trackInfo = readTrackInfo((byte)rt);
      now.clear();
      now.setTimeInMillis(trackInfo.startMillis);

      trackList.add(String.format(Locale.US, "%02d %02d.%02d.%02d %02d:%02d:%02d %02d:%02d:%02d", rt + 1,
        now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) % 100,
        now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND),
        trackInfo.pointCount / 3600, (trackInfo.pointCount / 60) % 60, trackInfo.pointCount % 60));
    }
  }

  /**
   * Modes 3, 4 and 5. Downloads each track from nextTrackIndex separately and attaches device,
   * statistics and pilot data. Mode 5 writes each track into the document tree at outputUri; the
   * other modes use saveTrackToFile, which also fills exportList for the batch file written at the
   * end in modes 3 and 4. Unlike downloadTrackLogs, an empty or undecodable IGC track only
   * produces a status line, and the loop continues.
   */
  private void downloadTracks() throws GpsException
  {
    DocumentFile folder;
    if (mode == 5)
    {
      folder = DocumentFile.fromTreeUri(context, outputUri);
      if (folder == null)
      {
        publishProgress(statusKey, "Failed to open folder");
        return;
      }
    }
    else
      folder = null;

    // A missing preference falls back to "Me". The trimmed value names the pilot only on tracks
    // that carry no pilot of their own.
    String userName = PreferenceManager.getDefaultSharedPreferences(gpsDump.getBaseContext()).getString("userName", "Me");
    String pilotName = userName == null ? "" : userName.trim();
    StringBuilder exportList = new StringBuilder();
    boolean first = true;

    while (true)
    {
      int rt = nextTrackIndex();
      if (rt <= 0)
        break;

      if (first)
        first = false;
      else
        pause(1000);

      publishProgress(statusKey, String.format(Locale.US, "Track %d: Downloading", rt));

      TrackLog trackLog2;
      int validation;
      if (productId == 22360)
      {
        TrackInfo trackInfo = readTrackInfo((byte)(rt - 1));
        int byteCount = trackInfo.byteCount;
        if (byteCount == 0)
        {
          publishProgress(statusKey, String.format(Locale.US, "Track %d: Empty", rt));
          continue;
        }

        byte[] igcData = downloadAndDecodeIgc(trackInfo.slot, byteCount);
        try
        {
          trackLog2 = ParseUtil.parseIgcTrack(igcData);
        }
        catch (LineParseException e)
        {
          publishProgress(statusKey, String.format(Locale.US, "Track %d: Failed to decode IGC data", rt));
          continue;
        }

        if (trackLog2.markers.isEmpty())
        {
          publishProgress(statusKey, String.format(Locale.US, "Track %d: Empty", rt));
          continue;
        }

        validation = validateIgc(rt, igcData, deviceInfo.summary, appVersion);
        trackLog2.buffer = igcData;
      }
      else
      {
        trackLog2 = downloadTrackLog(rt);
        validation = 5;
      }

      trackLog2.deviceInfo = deviceInfo;
      TrackStats info = computeStats(trackLog2.markers);
      trackLog2.taskStatus = info;
      info.valid = true;
      info.sourceType = validation;

      if (trackLog2.pilot == null)
      {
        trackLog2.pilot = new PilotInfo();
        trackLog2.pilot.name = pilotName;
      }

      // The first saved track also becomes trackLog while trackLog has no markers, so
      // onPostExecute passes a downloaded track to the activity.
      if (trackLog.markers.size() == 0)
        trackLog = trackLog2;

      if (mode == 5)
      {
        writeTrackToFolder(folder, trackLog2, rt);
        continue;
      }

      saveTrackToFile(trackLog2, rt, exportList);
    }

    if (mode != 3 && mode != 4)
      publishProgress(statusKey, "Download completed");
    else
      saveBatchFile(exportList.toString());
  }

  /**
   * SYS'Nav V3 route download scans all 150 slots. With a device, memo is unused because
   * readRouteSlot reads memory directly.
   */
  private void readRoutes() throws GpsException
  {
    byte[] memo;
    if (usbDevice == null)
      memo = readStoredRawFile();
    else
      memo = new byte[1];

    routeList = new ArrayList<>();

    // Action 0 only appends list lines; slots with an empty first name byte add nothing.
    for (int rt = 0; rt < 150; rt++)
      readRouteSlot(memo, rt, 0);

    if (routeList.size() == 0)
      throw new GpsException("No routes found");

    waitForRouteList();
    if (selectedIndex < 0)
      return;

    // Route number is the first three digits of the list item
    String item = routeList.get(selectedIndex);
    // Action 1 reads the chosen slot into downloadedRoute. Example: the line "007 Type 1, ..."
    // selects slot 7, blocks 0x7854..0x785F.
    readRouteSlot(memo, (item.charAt(0) - '0') * 100 + (item.charAt(1) - '0') * 10 + (item.charAt(2) - '0'), 1);
  }

  /**
   * Reads the whole waypoint list into downloadedWaypoints. Records are 52 bytes with
   * evolutionMarked, otherwise 20, and each 512-byte block holds as many whole records as fit: 25
   * of 20 bytes or 9 of 52. productId 22355 reads its 0x6000-byte area in one call, 22356 scans
   * blocks 0x7400..0x77FF by byte address, and the others scan blocks 0x10F649..0x10FC64 by block
   * number. Each path stops at the first record whose name byte is 0xFF.
   */
  private void readWaypoints() throws GpsException
  {
    publishProgress(statusKey, "Reading waypoints");

    downloadedWaypoints.deviceInfo = deviceInfo;
    downloadedWaypoints.entries = new ArrayList<>();

    int erSize;
    if (evolutionMarked)
      erSize = 52;
    else
      erSize = 20;

    if (productId != 22355)
    {
      if (productId == 22356) // SYS Nav V3
      {
        boolean stop = false;
        for (int block = 0x7400; block < 0x7800; block++)
        {
          byte[] memo = readMemory(block << 9, 512);
          for (int index = 0; index <= 512 - erSize; index += erSize)
          {
            // -1 is the signed byte 0xFF, the list terminator; deleted or out-of-range records are
            // dropped by parseWaypoint instead.
            if (memo[index + 10] == -1)
            {
              stop = true;
              break;
            }

            Waypoint wp = parseWaypoint(memo, index);
            if (wp.isSelected)
              downloadedWaypoints.entries.add(wp);
          }
          if (stop)
            break;
        }
      }
      else
      {
        long timeNow = System.currentTimeMillis();
        boolean stop = false;
        for (int block = 0x10F649; block < 0x10FC65; block++)
        {
          byte[] memo = readBlock(block);
          for (int index = 0; index <= 512 - erSize; index += erSize)
          {
            if (memo[index + 10] == -1)
            {
              stop = true;
              break;
            }

            Waypoint wp = parseWaypoint(memo, index);
            if (wp.isSelected)
              downloadedWaypoints.entries.add(wp);
          }
          if (stop)
            break;

          if (System.currentTimeMillis() - timeNow >= 1000)
          {
            timeNow += 1000;
            // Progress shows the blocks scanned and the waypoints kept so far, at most once per
            // second.
            publishProgress(statusKey, String.format(Locale.US, "Reading waypoints (%d, %d)", block - 0x10F649,
              downloadedWaypoints.entries.size()));
          }
        }
      }
    }
    else
    {
      byte[] memo = readMemory(0x1A000, 0x6000);
      // Here the terminator test sits in the loop condition, so reading ends at the first 0xFF
      // name byte or at the end of the 0x6000 bytes.
      for (int index = 0; index <= 0x6000 - erSize && memo[index + 10] != -1; index += erSize)
      {
        Waypoint wp = parseWaypoint(memo, index);
        if (wp.isSelected)
          downloadedWaypoints.entries.add(wp);
      }
    }

    if (downloadedWaypoints.entries.size() == 0)
      throw new GpsException("No waypoints found");

    if (downloadedWaypoints.entries.size() == 1)
      publishProgress(statusKey, "1 waypoint");
    else
      publishProgress(statusKey, String.format(Locale.US, "%d waypoints", downloadedWaypoints.entries.size()));

    pause(500);
  }

  /**
   * Builds a 6144-byte route image (12 blocks) for productId 22360. With a device it writes the
   * image into the first slot whose first four bytes are 0xFF; without one it saves the image as
   * syride.raw. Block 0 is the header: tag, count, name, save time, start type, start delay,
   * speed-section and goal indexes, and flags. The following blocks hold 68-byte waypoint records,
   * seven per block, in the layout readRouteList reads back.
   */
  private void uploadRoute() throws GpsException
  {
    int nw, ri, s, sss, ess, startParam, startMode, startType, rt;
    int block;
    byte[] binData = new byte[6 * 1024];
    Arrays.fill(binData, (byte)0xFF);

    if (usbDevice != null)
    {
      // Find route slot
      rt = 0x10FC65;
      do
      {
        // Test if route slot is vacant
        byte[] block2 = readBlock(rt);
        if (block2[0] == -1 && block2[1] == -1 && block2[2] == -1 && block2[3] == -1)
          break;
        rt += 12;
      }
      while (rt <= 0x110019);

      if (rt > 0x110019)
        throw new GpsException("No free memory for new route");

      // The number shown is the block offset from 0x10FC65, a multiple of 12, not the slot number
      // that readRouteList prints.
      publishProgress(statusKey, String.format(Locale.US, "Vacant position at %d", rt - 0x10FC65));
      pause(500);
    }
    else
      rt = -1;

    int routeDelta = 0;
    sss = -1;
    ess = -1;
    startParam = 0;
    startMode = 0;

    nw = routeToUpload.waypoints.size(); // Number of waypoints

    // If several waypoints have role 2 or role 3, the last one wins. The start waypoint's
    // startTime in minutes becomes seconds. Without such waypoints the start index defaults to 0
    // and the end index to the last waypoint.
    for (ri = 0; ri < nw; ri++)
    {
      RoutePoint rp = routeToUpload.waypoints.get(ri);

      if (rp.role == 2)
      {
        routeDelta = rp.startTime * 60;
        startParam = rp.startParam;
        startMode = rp.startMode;

        sss = ri;
      }
      if (rp.role == 3)
        ess = ri;
    }

    // The start type is 0 when no waypoint has role 2; otherwise start mode 0 gives 1, mode 1
    // gives 3 and any other mode gives 2.
    if (sss >= 0)
      startType = startMode == 0 ? 1 : startMode == 1 ? 3 : 2;
    else
      startType = 0;

    if (sss < 0)
      sss = 0;
    if (ess < 0)
      ess = nw - 1;

    // Route tag 0xFEFEFEFE
    binData[3] = (byte)0xFE;
    binData[2] = (byte)0xFE;
    binData[1] = (byte)0xFE;
    binData[0] = (byte)0xFE;

    binData[4] = (byte)routeToUpload.waypoints.size();

    try
    {
      // ISO-8859-1 uses one byte per character and unmappable characters become '?', so character
      // i of the name is byte i of the buffer. The name field is bytes 5..36: at most 31
      // characters are copied and byte 36 is zero for long names, while shorter names end with one
      // zero byte and keep 0xFF after it.
      CharsetEncoder asciiEncoder = StandardCharsets.ISO_8859_1.newEncoder();
      asciiEncoder.replaceWith(new byte[] { (byte)'?' });
      asciiEncoder.onMalformedInput(CodingErrorAction.REPLACE);
      asciiEncoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
      ByteBuffer waypName8 = asciiEncoder.encode(CharBuffer.wrap(routeToUpload.name));

      for (int i = 0; i < 32; i++)
      {
        if (i == 31)
        {
          binData[5 + i] = 0;
        }
        else if (i < routeToUpload.name.length())
        {
          binData[5 + i] = waypName8.get(i);
        }
        else
        {
          binData[5 + i] = 0;
          break;
        }
      }
    }
    catch (CharacterCodingException e)
    {
      throw new GpsException("Character encoding for route name failed");
    }

    // The save time in whole seconds since the epoch is written least significant byte first to
    // bytes 40..43 and copied to 44..47; readRouteList shows bytes 40..43.
    int secSaveTime = (int)(System.currentTimeMillis() / 1000L);

    binData[40] = (byte)secSaveTime;
    binData[41] = (byte)(secSaveTime >> 8);
    binData[42] = (byte)(secSaveTime >> 16);
    binData[43] = (byte)(secSaveTime >> 24);

    binData[44] = binData[40];
    binData[45] = binData[41];
    binData[46] = binData[42];
    binData[47] = binData[43];

    binData[51] = 0;
    binData[50] = 0;
    binData[49] = 0;
    binData[48] = 0;

    binData[55] = 0;
    binData[54] = 0;
    binData[53] = 0;
    binData[52] = 0;

    binData[56] = (byte)startType;
    binData[59] = 0;
    binData[58] = 0;
    binData[57] = 0;

    // Start delta time in seconds
    binData[60] = (byte)routeDelta;
    binData[61] = (byte)(routeDelta >> 8);
    binData[62] = (byte)(routeDelta >> 16);
    binData[63] = (byte)(routeDelta >> 24);

    binData[64] = 0;
    binData[65] = (byte)sss;
    binData[66] = (byte)ess;
    binData[67] = (byte)(nw - 1); // Goal
    binData[68] = 0;
    // Bit 0 marks a start after waypoint 0 and bit 1 an end before the last waypoint, the same
    // conditions that readRouteList checks.
    if (sss > 0)
      binData[68] += 1;
    if (ess != nw - 1)
      binData[68] += 2;
    binData[69] = (byte)startParam;
    binData[70] = (byte)startMode;

    for (ri = 0; ri < nw; ri++)
    {
      int sblk = 512 + (ri / 7) * 512 + ri % 7 * 68;

      RoutePoint rp = routeToUpload.waypoints.get(ri);

      // Each coordinate is multiplied by 5.72957795130823E08 and rounded half away from zero.
      // Example: 0.5 becomes 286478897.565 + 0.5, truncated to 286478898.
      long para;
      if (rp.latitude < 0.0)
        para = (long)(rp.latitude * 5.72957795130823E08 - 0.5);
      else
        para = (long)(rp.latitude * 5.72957795130823E08 + 0.5);
      binData[sblk + 3] = (byte)(para >> 24);
      binData[sblk + 2] = (byte)(para >> 16);
      binData[sblk + 1] = (byte)(para >> 8);
      binData[sblk + 0] = (byte)(para >> 0);

      if (rp.longitude < 0.0)
        para = (long)(rp.longitude * 5.72957795130823E08 - 0.5);
      else
        para = (long)(rp.longitude * 5.72957795130823E08 + 0.5);
      binData[sblk + 7] = (byte)(para >> 24);
      binData[sblk + 6] = (byte)(para >> 16);
      binData[sblk + 5] = (byte)(para >> 8);
      binData[sblk + 4] = (byte)(para >> 0);

      // Only the low 16 bits of the altitude are stored.
      int alt = rp.altitude;
      binData[sblk + 9] = (byte)(alt >> 8);
      binData[sblk + 8] = (byte)(alt >> 0);

      try
      {
        CharsetEncoder asciiEncoder = StandardCharsets.ISO_8859_1.newEncoder();
        asciiEncoder.replaceWith(new byte[] { (byte)'?' });
        asciiEncoder.onMalformedInput(CodingErrorAction.REPLACE);
        asciiEncoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        ByteBuffer waypName8 = asciiEncoder.encode(CharBuffer.wrap(rp.description));

        // The waypoint name field is record bytes 10..19: at most 9 characters, with byte 19 zero
        // for long names. Byte 20 is then set to 0.
        for (int i = 0; i < 10; i++)
        {
          if (i == 9)
          {
            binData[10 + i + sblk] = 0;
          }
          else if (i < rp.description.length())
          {
            binData[10 + i + sblk] = waypName8.get(i);
          }
          else
          {
            binData[10 + i + sblk] = 0;
            break;
          }
        }
      }
      catch (CharacterCodingException e)
      {
        throw new GpsException("Character encoding for waypoint name failed");
      }

      binData[20 + sblk] = 0;

      int radius = rp.radius;
      binData[48 + sblk] = (byte)(radius >> 0);
      binData[49 + sblk] = (byte)(radius >> 8);
      binData[50 + sblk] = (byte)(radius >> 16);
      binData[51 + sblk] = (byte)(radius >> 24);

      // Shape 2 marks a role 5 goal, which readRouteList turns back into role 5 on the last
      // waypoint. Modes 0, 1 and 2 become bytes 1, 4 and 5; any other mode leaves 0xFF, which
      // readRouteList rejects.
      if (rp.role == 5)
        binData[52 + sblk] = 2;
      else
        binData[52 + sblk] = 0;

      binData[55 + sblk] = 0;
      binData[54 + sblk] = 0;
      binData[53 + sblk] = 0;
      if (rp.mode == 0)
        binData[56 + sblk] = 1;
      else if (rp.mode == 1)
        binData[56 + sblk] = 4;
      else if (rp.mode == 2)
        binData[56 + sblk] = 5;
      binData[57 + sblk] = 0;
      binData[58 + sblk] = 0;
      binData[59 + sblk] = 0;
      binData[60 + sblk] = 0;
      binData[61 + sblk] = 0;
      binData[62 + sblk] = 0;
      binData[63 + sblk] = 0;
      binData[64 + sblk] = 0;
      binData[65 + sblk] = 0;
    }

    if (usbDevice != null)
    {
      byte[] binData2 = new byte[512];

      // Each of the 12 blocks gets its own staging and commit sequence and is written to block rt
      // + n.
      for (block = 0; block < 12; block++)
      {
        System.arraycopy(binData, block * 512, binData2, 0, 512);
        writeDataBlock(rt + block, binData2);
      }

      publishProgress(statusKey, "Route uploaded");
    }
    else
    {
      String item;

      byte index = 0;
      for (block = 0; block < 5; block++)
      {
        if (block == 4)
        {
          for (s = 0; s < 7; s++)
          {
            item = String.format(Locale.US, "%02X ", binData[index]);
            index++;
          }
        }
        else
        {
          for (s = 0; s < 16; s++)
          {
            item = String.format(Locale.US, "%02X ", binData[index]);
            index++;
          }
        }
      }

      for (ri = 0; ri < routeToUpload.waypoints.size(); ri++)
      {
        int sblk = 512 + (ri / 7) * 512 + ri % 7 * 68;

        for (block = 0; block < 5; block++)
        {
          if (block == 4)
          {
            for (s = 0; s < 4; s++)
            {
              item = String.format(Locale.US, "%02X ", binData[block * 16 + sblk + s]);
            }
          }
          else
          {
            for (s = 0; s < 16; s++)
            {
              item = String.format(Locale.US, "%02X ", binData[block * 16 + sblk + s]);
            }
          }
        }
      }

      // Without a device the image is stored as syride.raw in the GpsDump folder, which must
      // already exist.
      String state = Environment.getExternalStorageState();

      if (Environment.MEDIA_MOUNTED.equals(state))
      {
        String fullPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/GpsDump";

        File folder = new File(fullPath);
        if (folder.exists())
        {
          try
          {
            File file = new File(folder, "syride.raw");
            FileUtils.writeByteArrayToFile(file, binData);
          }
          catch (FileNotFoundException e)
          {
            throw new GpsException("File does not exist");
          }
          catch (IOException e)
          {
            throw new GpsException("File IOException");
          }
        }
        else
          throw new GpsException("Folder does not exist");
      }
      else
        throw new GpsException("Failed to get external storage state");
    }
  }

  /**
   * SYS'Nav V3 route upload into the first vacant of 150 slots, as found by readRouteSlot.
   */
  private void uploadRouteV3() throws GpsException
  {
    int nw, ri, timeBonus, timePenalty, rt;
    int rc = 0;
    int block;
    byte[] binData = new byte[1];

    if (usbDevice == null)
      binData = readStoredRawFile();

    // readRouteSlot with action 2 returns true for the first slot whose first four bytes are 0xFF;
    // without a device the slots come from syride.raw.
    for (rt = 0; rt < 150; rt++)
    {
      if (readRouteSlot(binData, rt, 2))
      {
        publishProgress(statusKey, String.format(Locale.US, "Vacant position at %d", rt));
        pause(500);
        rc = 1;
        break;
      }
    }
    if (rc == 0)
      throw new GpsException("No vacant route slot");

    // binData is reused for the new 6144-byte image after the vacancy search and prefilled with
    // 0xFF, as in uploadRoute.
    binData = new byte[6 * 1024];
    Arrays.fill(binData, (byte)0xFF);

    timeBonus = 0;
    timePenalty = 0;
    nw = routeToUpload.waypoints.size(); // Number of waypoints

    // Bytes 0..3 receive the role 2 waypoint's minutes times 60, and bytes 4..7 those of the last
    // waypoint with role 4 or 5. readRouteSlot divides both back into minutes for the first and
    // last waypoint.
    for (ri = 0; ri < nw; ri++)
    {
      RoutePoint rp = routeToUpload.waypoints.get(ri);

      if (rp.role == 2)
      {
        timeBonus = rp.startTime * 60;
      }

      if (rp.role == 4 || rp.role == 5)
      {
        timePenalty = rp.startTime * 60;
      }
    }

    binData[0] = (byte)timeBonus;
    binData[1] = (byte)(timeBonus >> 8);
    binData[2] = (byte)(timeBonus >> 16);
    binData[3] = (byte)(timeBonus >> 24);

    binData[4] = (byte)timePenalty;
    binData[5] = (byte)(timePenalty >> 8);
    binData[6] = (byte)(timePenalty >> 16);
    binData[7] = (byte)(timePenalty >> 24);

    try
    {
      CharsetEncoder asciiEncoder = StandardCharsets.ISO_8859_1.newEncoder();
      asciiEncoder.replaceWith(new byte[] { (byte)'?' });
      asciiEncoder.onMalformedInput(CodingErrorAction.REPLACE);
      asciiEncoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
      ByteBuffer waypName8 = asciiEncoder.encode(CharBuffer.wrap(routeToUpload.name));

      // The route name fills bytes 8..17: at most 9 characters, with byte 17 zero for long names.
      for (int i = 0; i < 10; i++)
      {
        if (i == 9)
        {
          binData[8 + i] = 0;
        }
        else if (i < routeToUpload.name.length())
        {
          binData[8 + i] = waypName8.get(i);
        }
        else
        {
          binData[8 + i] = 0;
          break;
        }
      }
    }
    catch (CharacterCodingException e)
    {
      throw new GpsException("Character encoding for route name failed");
    }

    // Byte 18 becomes 1 when the first waypoint's mode is 0 and 2 otherwise; readRouteSlot shows
    // bytes 18..19 as the type.
    RoutePoint rp = routeToUpload.waypoints.get(0);
    if (rp.mode == 0)
      binData[18] = 1;
    else
      binData[18] = 2;

    binData[19] = 0;

    for (ri = 0; ri < nw; ri++)
    {
      // 32-byte records, 16 per block after the header block, matching readRouteSlot. Waypoint 17
      // starts at 512 + 512 + 32 = 1056.
      int sblk = 512 + (ri / 16) * 512 + ri % 16 * 32;

      rp = routeToUpload.waypoints.get(ri);

      long para;
      if (rp.latitude < 0.0)
        para = (long)(rp.latitude * 5.72957795130823E08 - 0.5);
      else
        para = (long)(rp.latitude * 5.72957795130823E08 + 0.5);
      binData[sblk + 3] = (byte)(para >> 24);
      binData[sblk + 2] = (byte)(para >> 16);
      binData[sblk + 1] = (byte)(para >> 8);
      binData[sblk + 0] = (byte)(para >> 0);

      if (rp.longitude < 0.0)
        para = (long)(rp.longitude * 5.72957795130823E08 - 0.5);
      else
        para = (long)(rp.longitude * 5.72957795130823E08 + 0.5);
      binData[sblk + 7] = (byte)(para >> 24);
      binData[sblk + 6] = (byte)(para >> 16);
      binData[sblk + 5] = (byte)(para >> 8);
      binData[sblk + 4] = (byte)(para >> 0);

      int alt = rp.altitude;
      binData[sblk + 9] = (byte)(alt >> 8);
      binData[sblk + 8] = (byte)(alt >> 0);

      String wptName16;
      // "Merge" joins name and description with a space, or uses the description alone when the
      // name is empty. "Name" uses a non-empty description, and "ID" uses the description only
      // when the name is empty; every other case takes the name. Example: name "A1" and
      // description "Hill" under "Merge" give "A1 Hill".
      if (nameMode.compareTo("Merge") == 0)
      {
        if (rp.name.length() != 0)
          wptName16 = rp.name + " " + rp.description;
        else
          wptName16 = rp.description;
      }
      else if ((nameMode.compareTo("Name") == 0 && rp.description.length() != 0) ||
        (nameMode.compareTo("ID") == 0 && rp.name.length() == 0))
        wptName16 = rp.description;
      else
        wptName16 = rp.name;

      try
      {
        CharsetEncoder asciiEncoder = StandardCharsets.ISO_8859_1.newEncoder();
        asciiEncoder.replaceWith(new byte[] { (byte)'?' });
        asciiEncoder.onMalformedInput(CodingErrorAction.REPLACE);
        asciiEncoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        ByteBuffer waypName8 = asciiEncoder.encode(CharBuffer.wrap(wptName16));

        for (int i = 0; i < 10; i++)
        {
          if (i == 9)
          {
            binData[10 + i + sblk] = 0;
          }
          else if (i < wptName16.length())
          {
            binData[10 + i + sblk] = waypName8.get(i);
          }
          else
          {
            binData[10 + i + sblk] = 0;
            break;
          }
        }
      }
      catch (CharacterCodingException e)
      {
        throw new GpsException("Character encoding for waypoint name failed");
      }

      // Only 16 bits of the radius are stored, in bytes 20..21; bytes 22..31 are cleared.
      int radius = rp.radius;
      binData[20 + sblk] = (byte)(radius >> 0);
      binData[21 + sblk] = (byte)(radius >> 8);

      for (int i = 22; i < 32; i++)
        binData[i + sblk] = 0;
    }

    if (usbDevice != null)
    {
      byte[] binData2 = new byte[512];
      for (block = 0; block < 12; block++)
      {
        System.arraycopy(binData, block * 512, binData2, 0, 512);
        // Block address matches readRouteSlot: 0x7800 + rt*12 + n.
        writeDataBlock(0x7800 + rt * 12 + block, binData2);
      }

      publishProgress(statusKey, "Route uploaded");
    }
    else
    {
      // Write to external storage
      String state = Environment.getExternalStorageState();

      // Without a device the image goes to routeV3.raw, not to syride.raw, where the vacancy
      // search looked.
      if (Environment.MEDIA_MOUNTED.equals(state))
      {
        String fullPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/GpsDump";

        File folder = new File(fullPath);
        if (folder.exists())
        {
          try
          {
            File file = new File(folder, "routeV3.raw");
            FileUtils.writeByteArrayToFile(file, binData);
          }
          catch (FileNotFoundException e)
          {
            throw new GpsException("File does not exist");
          }
          catch (IOException e)
          {
            throw new GpsException("File IOException");
          }
        }
        else
          throw new GpsException("Folder does not exist");
      }
      else
        throw new GpsException("Failed to get external storage state");
    }
  }

  /**
   * Appends the selected waypointsToSend entries to the device's waypoint list. It first copies
   * every valid stored record into binData, in order and without deleted ones, then writes the new
   * records after them and sends the result. productId 22355 erases its list area and rewrites it
   * in 256-byte pages; the others rewrite only from the first block not completely filled with
   * valid records. Both stop one record short of capacity.
   */
  private void sendWaypoints() throws GpsException
  {
    int offs, block, blkQty, se, block0, blk1, qty, index, firstBlock;
    int erSize;
    boolean stop;

    if (evolutionMarked)
      erSize = 52;
    else
      erSize = 20;
    // Example: 20-byte records give 25 per block and 52-byte records give 9, leaving 12 or 44
    // bytes of each block unused.
    blkQty = 512 / erSize; // Waypoints per memory block

    if (productId == 22355) // SYS Nav
    {
      // Capacity in records is 0x6000 / erSize for 22355 (1228 records of 20 bytes), and otherwise
      // 1024 blocks for 22356 or 1564 blocks for the others, times the records per block.
      qty = 0x6000 / erSize;
      block0 = 0;
      blk1 = 0;
    }
    else if (productId == 22356) // SYS Nav V3
    {
      block0 = 0x7400;
      qty = 1024 * blkQty;
      blk1 = 0x7800;
    }
    else
    {
      qty = 1564 * blkQty;
      blk1 = 0x10FC65; // Waypoint memory end
      block0 = 0x10F649; // Waypoint memory start
    }

    byte[] binData = new byte[qty * erSize];
    Arrays.fill(binData, (byte)0xFF);

    publishProgress(statusKey, "Collecting waypoints");

    byte[] block2;

    if (productId == 22355) // SYS Nav
    {
      block2 = readMemory(0x1A000, 0x6000);

      offs = 0;
      for (index = 0; index <= 0x6000 - erSize; index += erSize)
      {
        // Kept records are packed together at offs, so a deleted record's place is reused;
        // afterwards offs equals the number of kept records.
        se = checkWaypointSlot(block2, index);
        if (se == -1)
          break;

        if (se != 0)
        {
          System.arraycopy(block2, index, binData, offs * erSize, erSize);

          offs++;
          if (offs >= qty - 1)
            throw new GpsException("Waypoint memory full");
        }
      }
      firstBlock = 0;
    }
    else
    {
      long timeNow = System.currentTimeMillis();
      stop = false;
      firstBlock = 0;
      offs = 0;

      for (block = block0; block < blk1; block++)
      {
        if (productId == 22360)
          block2 = readBlock(block);
        else
          block2 = readMemory(block << 9, 512);

        // found counts the records kept in this block. Blocks whose records were all kept leave
        // the packed positions unchanged, so writing may start at the first block with fewer.
        // Example: with 25 records per block, a full first block and 10 kept records in the second
        // start the rewrite at the second block, at record index 25.
        int found = 0;
        for (index = 0; index <= 512 - erSize; index += erSize)
        {
          se = checkWaypointSlot(block2, index);
          if (se == -1)
          {
            stop = true;
            break;
          }

          if (se != 0)
          {
            System.arraycopy(block2, index, binData, offs * erSize, erSize);

            offs++;
            found++;
            if (offs >= qty - 1)
              throw new GpsException("Waypoint memory full");
          }
        }

        // First block that is not full
        if (found != blkQty && firstBlock == 0)
          firstBlock = block;

        if (stop)
          break;

        if (System.currentTimeMillis() - timeNow >= 1000)
        {
          publishProgress(statusKey, String.format(Locale.US, "Collecting waypoints (%d, %d)", block - block0, offs));
          timeNow += 1000;
        }
      }

      // firstBlock stays 0 only when every scanned block was full of valid records. The block
      // numbers here are never 0, so 0 can mean "not found".
      if (firstBlock == 0)
        throw new GpsException("Waypoint memory full");
    }

    int numWaypointsAdded = 0;

    for (int ri = 0; ri < waypointsToSend.entries.size(); ri++)
    {
      Waypoint rp = waypointsToSend.entries.get(ri);

      // Each selected entry goes into the next free record. Coordinates are scaled and rounded as
      // in uploadRoute, and the elevation is cut to 16 bits.
      if (rp.isSelected)
      {
        long para;
        if (rp.latitude < 0.0)
          para = (long)(rp.latitude * 5.72957795130823E08 - 0.5);
        else
          para = (long)(rp.latitude * 5.72957795130823E08 + 0.5);
        binData[offs * erSize + 3] = (byte)(para >> 24);
        binData[offs * erSize + 2] = (byte)(para >> 16);
        binData[offs * erSize + 1] = (byte)(para >> 8);
        binData[offs * erSize + 0] = (byte)(para >> 0);

        if (rp.longitude < 0.0)
          para = (long)(rp.longitude * 5.72957795130823E08 - 0.5);
        else
          para = (long)(rp.longitude * 5.72957795130823E08 + 0.5);
        binData[offs * erSize + 7] = (byte)(para >> 24);
        binData[offs * erSize + 6] = (byte)(para >> 16);
        binData[offs * erSize + 5] = (byte)(para >> 8);
        binData[offs * erSize + 4] = (byte)(para >> 0);

        int alt = rp.elevation;
        binData[offs * erSize + 9] = (byte)(alt >> 8);
        binData[offs * erSize + 8] = (byte)(alt >> 0);

        String wptName16;

        CharsetEncoder asciiEncoder = StandardCharsets.ISO_8859_1.newEncoder();
        // Unmappable characters become '-' here, whereas the route uploads use '?'.
        asciiEncoder.replaceWith(new byte[] { (byte)'-' });
        asciiEncoder.onMalformedInput(CodingErrorAction.REPLACE);
        asciiEncoder.onUnmappableCharacter(CodingErrorAction.REPLACE);

        // In the 52-byte layout, the 9-byte short field at bytes 10..19 holds the name, or the
        // description when it is CIVLID or COMPID, and the description fills bytes 20..47. A zero
        // is written after every copied byte, so each field ends with a zero right after its last
        // copied byte.
        if (evolutionMarked)
        {
          if (rp.description.compareTo("CIVLID") == 0 || rp.description.compareTo("COMPID") == 0)
            wptName16 = rp.description;
          else
            wptName16 = rp.name;

          try
          {
            ByteBuffer bb = asciiEncoder.encode(CharBuffer.wrap(wptName16));
            bb.flip();
            byte[] nameBytes = bb.array();

            for (int i = 0; i < nameBytes.length; i++)
            {
              if (i < 9)
              {
                binData[offs * erSize + 10 + i] = nameBytes[i];
                binData[offs * erSize + 10 + i + 1] = 0;
              }
            }
          }
          catch (CharacterCodingException e)
          {
            throw new GpsException("ISO-8859-1 encoding error");
          }

          wptName16 = rp.description;
          try
          {
            ByteBuffer bb = asciiEncoder.encode(CharBuffer.wrap(wptName16));
            bb.flip();
            byte[] nameBytes = bb.array();

            for (int i = 0; i < nameBytes.length; i++)
            {
              if (i < 27)
              {
                binData[offs * erSize + 20 + i] = nameBytes[i];
                binData[offs * erSize + 20 + i + 1] = 0;
              }
            }
          }
          catch (CharacterCodingException e)
          {
            throw new GpsException("ISO-8859-1 encoding error");
          }
        }
        else
        {
          // In the 20-byte layout, CIVLID and COMPID descriptions are stored unchanged; otherwise
          // nameMode picks the text as in uploadRouteV3. At most 9 bytes go to bytes 10..18, with
          // a zero after the last one.
          if (rp.description.compareTo("CIVLID") == 0 || rp.description.compareTo("COMPID") == 0)
            wptName16 = rp.description;
          else if (nameMode.compareTo("Merge") == 0)
          {
            if (rp.name.length() != 0)
              wptName16 = rp.name + " " + rp.description;
            else
              wptName16 = rp.description;
          }
          else if ((nameMode.compareTo("Name") == 0 && rp.description.length() != 0) ||
            (nameMode.compareTo("ID") == 0 && rp.name.length() == 0))
            wptName16 = rp.description;
          else
            wptName16 = rp.name;

          try
          {
            ByteBuffer bb = asciiEncoder.encode(CharBuffer.wrap(wptName16));
            bb.flip();
            byte[] nameBytes = bb.array();

            for (int i = 0; i < nameBytes.length; i++)
            {
              if (i < 9)
              {
                binData[offs * erSize + 10 + i] = nameBytes[i];
                binData[offs * erSize + 10 + i + 1] = 0;
              }
            }
          }
          catch (CharacterCodingException e)
          {
            throw new GpsException("ISO-8859-1 encoding error");
          }
        }

        offs++;
        numWaypointsAdded++;

        if (offs >= qty - 1)
          break; // Maximum number of waypoints in memory list
      }
    }

    // One more record is counted, so the range written below includes the record after the last
    // waypoint. That record is still all 0xFF from the fill, and readers take it as the list end.
    offs++;

    pause(500);

    if (productId == 22355) // SYS Nav
    {
      publishProgress(statusKey, "Erasing waypoint list");

      for (block = 0x1A000; block < 0x1FFFF; block += 4096)
        eraseSector(block);

      pause(500);

      publishProgress(statusKey, "Sending new wpt. list");

      // Round up to whole 256 byte pages
      int limit = (offs * erSize + 255) >> 8 << 8;
      // Example: 30 records of 20 bytes are 600 bytes, rounded up to 768 and written as pages at
      // 0x1A000, 0x1A100 and 0x1A200.
      for (index = 0; index < limit; index += 256)
      {
        byte[] binData3 = new byte[256];
        System.arraycopy(binData, index, binData3, 0, 256);

        writeDataBlockSmall(index + 0x1A000, binData3);
      }
    }
    else
    {
      publishProgress(statusKey, "Sending new wpt. list");

      byte[] binData2 = new byte[512];

      long timeNow = System.currentTimeMillis();
      // index counts records, starting at the first record of firstBlock. Each pass copies up to
      // one block of records, pads the rest of the 512 bytes with 0xFF, writes the block to
      // firstBlock and then advances firstBlock.
      for (index = (firstBlock - block0) * blkQty; index < offs; index += blkQty)
      {
        int qtyLeft = offs - index;
        if (qtyLeft > blkQty)
          qtyLeft = blkQty;
        qtyLeft *= erSize;

        System.arraycopy(binData, index * erSize, binData2, 0, qtyLeft);

        Arrays.fill(binData2, qtyLeft, 512, (byte)0xff);

        // The list tag goes only into block 0x10F649, the block that readProductInfo checks to set
        // evolutionMarked.
        if (evolutionMarked && firstBlock == 0x10F649)
        {
          // Set waypoint list tag: 0xFEFEFEFE
          binData2[511] = (byte)0xFE;
          binData2[510] = (byte)0xFE;
          binData2[509] = (byte)0xFE;
          binData2[508] = (byte)0xFE;
        }

        writeDataBlock(firstBlock, binData2);

        firstBlock++;
        if (System.currentTimeMillis() - timeNow >= 1000)
        {
          timeNow += 1000;
          publishProgress(statusKey,
            String.format(Locale.US, "Sending waypoints (%d, %d)", firstBlock - block0, index));
        }
      }
    }

    if (numWaypointsAdded == 1)
      publishProgress(statusKey, String.format(Locale.US, "%d waypoint added", numWaypointsAdded));
    else
      publishProgress(statusKey, String.format(Locale.US, "%d waypoints added", numWaypointsAdded));
  }

  /**
   * Marks the task finished and, unless it was cancelled, hands the result for the operation to
   * the attached activity; it then cancels and closes the USB requests and releases resources. For
   * operation 0, mode 2 shows the merged track, and modes 3 and 4 pass trackLog with outputName
   * and the values 3 and 2 when a name is set. Every other case clears the task.
   */
  @Override
  protected void onPostExecute(Integer result)
  {
    finished = true;

    if (gpsDump != null)
    {
      if (operation == 0 && !cancelled)
      {
        if (mode == 2)
          gpsDump.showTrackLog(trackLog, null);
        else if (mode == 3)
        {
          if (outputName != null)
            gpsDump.showTrackLogWithLogin(trackLog, outputName, 3);
          else
            gpsDump.onClearTask();
        }
        else if (mode == 4)
        {
          if (outputName != null)
            gpsDump.showTrackLogWithLogin(trackLog, outputName, 2);
          else
            gpsDump.onClearTask();
        }
        else
          gpsDump.onClearTask();
      }
      else if (operation == 1 && !cancelled)
        gpsDump.showRouteOrWaypoint(downloadedWaypoints, null, false);
      else if (operation == 9 && !cancelled)
        gpsDump.showRouteOrWaypoint(downloadedWaypoints, null, true);
      else if (operation == 11 && !cancelled)
        gpsDump.showRouteData(downloadedRoute);
      else
        gpsDump.onClearTask();
    }

    closeRequests();

    releaseResources();
    finishTask();
  }

  /**
   * Each publishProgress call passes a key (statusKey or infoKey) and a message; both are
   * forwarded with taskId when an activity is attached and dropped otherwise.
   */
  @Override
  protected void onProgressUpdate(String... progress)
  {
    String source = progress[0];
    String msg = progress[1];

    if (gpsDump != null)
      gpsDump.dispatchMessage(taskId, source, msg);
  }

  /**
   * Dispatches the operation; an unsupported code only reports a status. Route jobs 10 and 11 run
   * with or without a device: without one they take productId 22356 and fixed device details and
   * work on the raw files, with one they open and identify the device first. Only productIds 22360
   * and 22356 handle routes. All other jobs need openDevice to succeed, followed by endpoint setup
   * and product info. Errors end as a status message, and the return value is always 0.
   */
  @Override
  protected Integer doInBackground(Integer... unused)
  {
    boolean rc;

    if (operation != 0 && operation != 1 && operation != 9 &&
      operation != 2 && operation != 6 &&
      operation != 10 && operation != 11)
    {
      publishProgress(statusKey, "Unsupported operation");
      return 0;
    }

    if (operation == 11 || operation == 10)
    {
      // Route transfer

      rc = true;

      try
      {
        // productId is set to 22356 and isNewFirmware cleared, so the branch below runs readRoutes
        // or uploadRouteV3 on the raw files.
        if (usbDevice == null)
        {
          // Use the stored raw file instead of a device
          deviceInfo = new DeviceInfo();
          deviceInfo.manufacturer = "Syride";
          productId = 22356;
          deviceInfo.model = "Syride V3";
          isNewFirmware = false;
          deviceInfo.serialNumber = "SNR 1234";
          deviceInfo.summary = String.format(Locale.US, "%s, %s", "Syride V3", "SNR 1234");
          publishProgress(infoKey, deviceInfo.summary);
        }
        else
        {
          rc = openDevice();

          if (rc)
          {
            openUsbEndpoints();
            readProductInfo();
          }
        }

        if (rc)
        {
          if (productId == 22360)
          {
            if (operation == 11)
              readRouteList();
            else
              uploadRoute();
          }
          else if (productId == 22356)
          {
            if (operation == 11)
              readRoutes();
            else
              uploadRouteV3();
          }
          else
            publishProgress(statusKey, "Unsupported device");
        }

        releaseResources();
      }
      catch (GpsException e1)
      {
        publishProgress(statusKey, e1.formatMessage());
        releaseResources();
      }
      return 0;
    }

    // DOWNLOADING

    try
    {
      // When openDevice returns false, every step is skipped and only resources are released.
      if (openDevice())
      {
        openUsbEndpoints();
        readProductInfo();

        // For operation 0, the track list must be read before waitForTrackList; the mode then
        // chooses merged (2) or separate (3, 4, 5) download.
        if (operation == 0)
        {
          readTrackList();
          waitForTrackList();

          if (mode == 2)
            downloadTrackLogs();
          else if (mode == 5 || mode == 3 || mode == 4)
            downloadTracks(); // Separate files
          else
            publishProgress(statusKey, "Unsupported operation");
        }
        else if (operation == 1 || operation == 9)
          readWaypoints();
        else if (operation == 2)
          sendWaypoints();
        else
          eraseWaypoints();
      }

      releaseResources();
    }
    catch (GpsException e1)
    {
      releaseResources();
      publishProgress(statusKey, e1.formatMessage());
    }
    return 0;
  }

  /** Cancels and closes the two USB requests that the HID transfers use. */
  private void closeRequests()
  {
    // Each request is cancelled before it is closed, and a request that openUsbEndpoints never
    // created is skipped.
    if (writeRequest != null)
    {
      writeRequest.cancel();
      writeRequest.close();
    }
    if (readRequest != null)
    {
      readRequest.cancel();
      readRequest.close();
    }
  }

  /**
   * Sets both finished and cancelled, so a later attachActivity clears the task instead of showing
   * a result. It then notifies the activity and frees the USB requests and resources.
   */
  @Override
  protected void onCancelled()
  {
    finished = true;
    cancelled = true;

    if (gpsDump != null)
      gpsDump.onCancelTask();

    closeRequests();

    releaseResources();
    finishTask();
  }

  /**
   * Calls onNoOp on the activity before the background work starts, so gpsDump must already be
   * set.
   */
  @Override
  protected void onPreExecute()
  {
    gpsDump.onNoOp();
  }

  /**
   * Binds the task to a new activity instance. If the task finished while no activity was
   * attached, it delivers the result as onPostExecute would, except that operation 0 always goes
   * through showTrackLog whatever the mode, and then releases resources and finishes the task.
   */
  @Override
  public void attachActivity(Activity a)
  {
    gpsDump = (GpsDump)a;

    if (finished)
    {
      if (gpsDump != null)
      {
        if (operation == 0 && !cancelled)
          gpsDump.showTrackLog(trackLog, null);
        else if (operation == 1 && !cancelled)
          gpsDump.showRouteOrWaypoint(downloadedWaypoints, null, false);
        else if (operation == 9 && !cancelled)
          gpsDump.showRouteOrWaypoint(downloadedWaypoints, null, true);
        else if (operation == 11 && !cancelled)
          gpsDump.showRouteData(downloadedRoute);
        else
          gpsDump.onClearTask();

        releaseResources();
        finishTask();
      }
    }
  }
}
