/*
 * Robolectric tests that drive the app's tracklog tab against a stubbed CDC device, queue canned
 * binary replies on it, and then check the status text, the pilot data dialog and the exact bytes
 * the app sent. Helpers build the product and pilot data reply frames that the stub plays back.
 * Each test starts the app, picks an entry from the miscellaneous action list, releases the stub
 * with allow() and waits for the task to finish before asserting.
 */
package com.dallaria.sorensen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.UsbGpsDevice;

/** Pilot data and tracklog erasing on an Ascent GPS (USB CDC ACM). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbGpsDevice.Connection.class, UsbGpsDevice.Request.class, UsbGpsDevice.Manager.class})
public class UsbAscentTest {

    /** A test that fails midway leaves no task waiting for its device, which would hold up the next tests. */
    @After
    public void abortTheActiveTask() {
        new TaskFragment().cancelTask();
    }

    /** Product data: id 2, serial 12345678, software 1.300 (with IGC records), non-empty sectors. */
    private static byte[] product(int sectors) {
        // Byte 11 carries the sector count; the erase test replays this frame with 2, 1 and 0 so
        // that its loop walks down to an empty log.
        return new byte[] {0x02, 0x12, 0x34, 0x56, 0x78, 0, 0, 0x05, 0x14, 0, 0, (byte) sectors, 0, 0, 0, 0, 0, 0};
    }

    /** A reply to a pilot data message: id 0x0e, offset 0, the payload's length, status, payload. */
    private static byte[] pilotReply(int status, byte[] payload) {
        // Arrays.copyOf pads the 11-byte header with zeros up to the payload's size, and the next
        // line fills that space; the length goes low byte first, so the 513-byte image gives 0x01,
        // 0x02 in bytes 5 and 6.
        byte[] reply = Arrays.copyOf(new byte[] {0x0e, 0, 0, 0, 0, (byte) payload.length, (byte) (payload.length >> 8), 0, 0,
                (byte) status, 0}, 11 + payload.length);
        System.arraycopy(payload, 0, reply, 11, payload.length);
        return reply;
    }

    private static void put(byte[] image, int offset, String text) {
        // Only the text's bytes are written, with no terminator, so the zeros already in the image
        // end each field.
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, image, offset, bytes.length);
    }

    private static UsbGpsDevice ascent() {
        return UsbGpsDevice.cdc(0x2504, 0x0300);
    }

    private static String status(GpsDump app) {
        return ((TextView) app.findViewById(R.id.tracklog_text_status)).getText().toString();
    }

    private static void pickMiscAction(GpsDump app, int index) {
        app.findViewById(R.id.tracklog_button_mode_test).performClick();
        AppDriver.pick(app, "dlg_log_actions", index);
    }

    @Test
    public void downloadsThePilotDataEditsItAndUploadsItAgain() throws Exception {
        GpsDump app = AppDriver.start();
        byte[] image = new byte[513];
        put(image, 1, "Jane Pilot");
        put(image, 0x61, "Alpha 6");
        put(image, 0xe1, "Monte Cucco");
        // The first stub answers the product request and one pilot data read with status 3,
        // carrying the prepared image.
        UsbGpsDevice gps = ascent().answer(product(2), pilotReply(3, image));
        AppDriver.tab(app, 0);
        pickMiscAction(app, 4);
        AppDriver.pick(app, "dlg_select_pilot_gps", 0);
        gps.allow();
        View dialog = AppDriver.await(app, "misc_set_pilot_data").getView();
        AppDriver.finishActiveTask(app);

        assertEquals("Jane Pilot", ((EditText) dialog.findViewById(R.id.pilot_data_edit_name_input)).getText().toString());
        assertEquals("Monte Cucco", ((EditText) dialog.findViewById(R.id.pilot_data_edit_site_input)).getText().toString());

        // The upload runs on a fresh stub, which reads the product and the pilot data again and
        // then gives one status 1 reply for each of the two write messages.
        UsbGpsDevice again = ascent().answer(product(2), pilotReply(3, image), pilotReply(1, new byte[0]),
                pilotReply(1, new byte[0]));
        ((EditText) dialog.findViewById(R.id.pilot_data_edit_glider_id_input)).setText("HB-123");
        dialog.findViewById(R.id.pilot_data_edit_button_upload).performClick();
        AppDriver.pick(app, "dlg_select_pilot_gps", 0);
        again.allow();
        AppDriver.finishActiveTask(app);

        assertEquals("Pilot data written", status(app));
        byte[] sent = again.sent();
        // product request, pilot data read request, then the image in 288 + 225 bytes after 12-byte headers
        int first = 1 + 12;
        assertEquals(0x0e, sent[first]);
        assertEquals(1, sent[first + 1]);
        // The glider id typed into the dialog lands at 0x81 of the image, while the name read from
        // the device at offset 1 comes back unchanged.
        assertEquals("HB-123", new String(sent, first + 12 + 0x81, 6, StandardCharsets.ISO_8859_1));
        assertEquals("Jane Pilot", new String(sent, first + 12 + 1, 10, StandardCharsets.ISO_8859_1));
        assertEquals(first + 12 + 288 + 12 + 225, sent.length);
    }

    @Test
    public void erasesTheTracklogsUntilNoSectorIsLeft() throws Exception {
        GpsDump app = AppDriver.start();
        // The three product replies report 2, 1 and then 0 sectors; the expected bytes hold a 3, 2
        // pair after each read that still finds sectors, and none after the last read.
        UsbGpsDevice gps = ascent().answer(product(2), product(1), product(0));
        AppDriver.tab(app, 0);
        pickMiscAction(app, 6);
        // Confirms the erase question; idle() then runs the main looper so the task starts before
        // the stub is released.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        gps.allow();
        AppDriver.finishActiveTask(app);

        assertEquals("Tracklogs erased", status(app));
        assertTrue(Arrays.equals(new byte[] {1, 3, 2, 1, 3, 2, 1}, gps.sent()));
    }
}
