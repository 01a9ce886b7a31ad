/*
 * Runs one of three diagnostic jobs in the background, chosen by the mode given to the
 * constructor. Mode 0 generates four sample track logs and offers them for selection, mode 1
 * round-trips a Downloads file through FastLz, and mode 2 walks the framed sentences of a binary
 * dump. doInBackground dispatches on mode and turns any GpsException into a progress message,
 * which onProgressUpdate forwards to the attached GpsDump. Only mode 0 hands a log to the
 * activity, either in onPostExecute or, when the task finished while detached, in attachActivity.
 */
package com.dallaria.sorensen;

import android.app.Activity;
import android.os.Environment;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

class TestTask extends ProgressTask
{
	/**
	 * This class's own selector; the inherited super.mode is a separate field.
	 */
	private final int mode;
	/**
	 * Only mode 0 creates it, and only the mode 0 paths read it.
	 */
	private TrackLog currentLog;

	TestTask(Activity activity, String taskId, int mode)
	{
		super(activity, taskId, null);

		this.mode = mode;
		deviceName = "Test";

		if (mode==0) {
			currentLog = new TrackLog();
		} else {
			currentLog = null;
		}
	}

	private void runFastLzTest()
	{
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "fastlz-large.txt");

		try {
			// decompress is given the original length. The loop stops at the first differing byte,
			// so a difference at byte 7 is reported as (7), while i equals in.length when all
			// bytes match.
			byte [] in = FileUtils.readFileToByteArray(file);
			byte [] out = FastLz.compress(in);

			try {
				byte [] out2 = FastLz.decompress(out, in.length);

				if (out2.length==in.length) {
					int i;
					for (i=0; i<in.length; i++) {
						if (in[i]!=out2[i]) {
							break;
						}
					}

					if (i==in.length) {
						publishProgress(statusKey, String.format(Locale.US, "FastLZ test ok (%d, %d)", in.length, out.length));
					} else {
						publishProgress(statusKey, String.format(Locale.US, "FastLZ result is %d, %d, %d (%d)", in.length, out.length, out2.length, i));
					}
				} else {
					publishProgress(statusKey, String.format(Locale.US, "FastLZ result is %d, %d, %d (%d)", in.length, out.length, out2.length, out2[0]));
				}
			} catch (LineParseException e) {
				publishProgress(statusKey, e.formatMessage());
			}
		} catch (IOException e) {
			publishProgress(statusKey, "File error: "+e.getLocalizedMessage());
		}
	}

	/**
	 * Walks the whole dump with a state machine. A sentence is 0x8b, a sequence byte, 0x54, 0x01
	 * and a type byte: 0x44 is followed by four fixed bytes, 0x46 by two, and 0x00 by a count byte
	 * plus 18 payload bytes per count. Two checksum bytes, CR and LF close every sentence.
	 */
	private void parseSkytraxxDebug() throws GpsErrors.GpsException
	{
		String fileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/skytraxx.dat";
		File file = new File(fileName);

		try {
			byte [] buffer = FileUtils.readFileToByteArray(file);
			final int length = buffer.length;

			// An empty file, and a dump that ends without a closing F2 sentence, both return
			// without any message.
			if (length>0) {
				final int S_FIRST=0, S_SECOND=1, S_THIRD=2, S_FOURTH=3, S_SIXTH=4, S_DATE1=5, S_DATE2=6, S_DATE3=7, S_DATE4=8, S_F2=9, S_REMOVE_F2=10,
						S_FF3=11, S_REMOVE_FF3=12, S_CHECKSUM=13, S_CHECKSUM2=14, S_CR=15, S_LF=16;

				final int TYPE_DATE=0, TYPE_FF3=1, TYPE_F2=2;

				int state = S_FIRST;
				int type = TYPE_DATE;
				int sequence=0, lastSequence=0, checksum=0;
				int remaining = 0;
				int checksum2 = 0;
				boolean history = false;

				// Scan the dump for framed sentences, verifying checksums and sequence numbers
				for (int i=0; i<length; i++) {
					int c = buffer[i];
					// Maps the signed Java byte to 0..255 so that it compares with values such as
					// 0x8b.
					if (c<0) c += 256;

					switch (state) {
						case S_FIRST:
							if (c==0x8b) {
								state = S_SECOND;
								checksum = 0x8b;
								checksum2 = 0;
							}
							break;
						case S_SECOND:
							sequence = c;
							state = S_THIRD;
							checksum += c;
							break;
						case S_THIRD:
							if (c==0x54) {
								checksum += c;
								state = S_FOURTH;
							} else {
								checksum += c;
								// Stepping back makes S_FIRST look at the mismatching byte again,
								// so a start byte inside a broken header is not skipped.
								i--;
								state = S_FIRST;
							}
							break;
						case S_FOURTH:
							if (c==0x01) {
								checksum += c;
								state = S_SIXTH;
							} else {
								checksum += c;
								i--;
								state = S_FIRST;
							}
							break;
						case S_SIXTH:
							if (c==0x44) {
								checksum += c;
								state = S_DATE1;
								type = TYPE_DATE;
							} else if (c==0x46) {
								checksum += c;
								state = S_F2;
								type = TYPE_F2;
							} else if (c==0x00) {
								checksum += c;
								state = S_FF3;
								type = TYPE_FF3;
							} else {
								checksum += c;
								i--;
								state = S_FIRST;
							}
							break;
						case S_DATE1:
							if (c==0x45) {
								state = S_DATE2;
								checksum += c;
							} else {
								i--;
								state = S_FIRST;
							}
							break;
						case S_DATE2:
							if (c==0x42) {
								state = S_DATE3;
								checksum += c;
							} else {
								checksum += c;
								i--;
								state = S_FIRST;
							}
							break;
						case S_DATE3:
							if (c==0x55) {
								state = S_DATE4;
								checksum += c;
							} else {
								checksum += c;
								i--;
								state = S_FIRST;
							}
							break;
						case S_DATE4:
							if (c==0x54) {
								state = S_CHECKSUM;
								checksum += c;
							} else {
								checksum += c;
								i--;
								state = S_FIRST;
							}
							break;
						case S_F2:
							if (c==0x49) {
								state = S_REMOVE_F2;
								checksum += c;
							} else {
								checksum += c;
								i--;
								state = S_FIRST;
							}
							break;
						case S_REMOVE_F2:
							publishProgress(statusKey, "End");
							if (c==0x4e) {
								state = S_CHECKSUM;
								checksum += c;
							} else {
								checksum += c;
								i--;
								state = S_FIRST;
							}
							break;
						case S_FF3:
							if (c>=1 && c<=27) {
								// A count of 3 means 54 payload bytes follow; a count outside
								// 1..27 aborts the whole parse.
								remaining = 18*c;
								state = S_REMOVE_FF3;
								checksum += c;
							} else {
								throw new GpsErrors.GpsException("Bad data");
							}
							break;
						case S_REMOVE_FF3:
							checksum += c;
							if (--remaining==0) {
								state = S_CHECKSUM;
							}
							break;
						case S_CHECKSUM:
							checksum2 = c;
							state = S_CHECKSUM2;
							break;
						case S_CHECKSUM2:
							// The checksum is big-endian and only its low 16 bits are compared, so
							// a running sum of 0x1234 must be followed by the bytes 0x12 and 0x34.
							checksum2 = (checksum2<<8) + c;
							if ((checksum2&0xffff)==(checksum&0xffff)) {
								state = S_CR;
							} else {
								throw new GpsErrors.GpsException(String.format(Locale.US, "Bad checksum (%04x, %04x)", checksum2, checksum));
							}
							break;
						case S_CR:
							if (c==0x0d) {
								state = S_LF;
							} else {
								throw new GpsErrors.GpsException( "Bad end of line");
							}
							break;
						case S_LF:
							if (c==0x0a) {
								// Sentences before the first date sentence are skipped. After it,
								// a second date sentence is an error, and each FF3 sentence must
								// carry the previous sequence plus one, wrapping at 0xff. An F2
								// sentence with the next number ends the parse successfully, so
								// date 0xfe, FF3 0xff, FF3 0x00, F2 0x01 succeeds.
								if (history) {
									if (type==TYPE_DATE) {
										throw new GpsErrors.GpsException("Bad sentence type sequence");
									} else if (type==TYPE_FF3) {
										lastSequence = (lastSequence+1)&0xff;

										if (sequence!=lastSequence) {
											throw new GpsErrors.GpsException("Bad sentence sequence (1)");
										}
										lastSequence = sequence;
									} else if (sequence!=((lastSequence+1)&0xff)) {
										throw new GpsErrors.GpsException("Bad sentence sequence (2)");
									} else {
										publishProgress(statusKey, "Parsing successful");
										return;
									}
								} else if (type==TYPE_DATE) {
									history = true;
									lastSequence = sequence;
								}
							} else {
								throw new GpsErrors.GpsException("Bad end of line");
							}
							state = S_FIRST;
							break;
					}
				}
			}
		} catch (IOException e) {
			publishProgress(statusKey, "Failed to read debug data");
		}
	}

	private void generateTrackLogs() throws GpsErrors.GpsException
	{
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
		long [] launchTimes = new long [4];

		long currentTime = System.currentTimeMillis();

		trackList = new ArrayList<>();

		// Track n gets a launch time n hours before now, kept in launchTimes[n-1]; its list line
		// holds n, the UTC launch date and time, 01.00.00 and n again.
		for (int track=1; track<=4; track++) {
			long launchTime = currentTime - 3600*1000l*track;
			launchTimes[track-1] = launchTime;

			calendar.setTimeInMillis(launchTime);
			String line = String.format(Locale.US, "%d %02d.%02d.%02d %02d.%02d.%02d %02d.%02d.%02d %d", track,
					calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.YEAR),
					calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND),
					1, 0, 0, track
			);
			trackList.add(line);
		}

		// Generation starts only after this returns. nextTrackNumber then yields track numbers
		// until it returns 0 or less, and since they index launchTimes they must lie in 1..4.
		waitForTrackList();

		int track;

		while ((track = nextTrackNumber())>0) {
			TrackLog trackLog = new TrackLog();

			publishProgress(statusKey, String.format(Locale.US, "Track %d: Generating log", track));
			trackLog.markers = RouteFinder.generateSampleTrack(launchTimes[track-1]);
			trackLog.taskStatus = computeStats(trackLog.markers);
			trackLog.taskStatus.valid = true;
			trackLog.taskStatus.sourceType = 5;
			trackLog.taskStatus.created = System.currentTimeMillis();
			trackLog.deviceInfo.summary = "Test";

			PilotInfo selection = new PilotInfo();
			trackLog.pilot = selection;

			selection.name = "Test Pilot";
			selection.club = "Summit";
			selection.licenceNumber = "555";
			selection.gliderId = "123";
			selection.connectionType = "Serial";
			selection.gliderType = "Imaginary";

			// The IGC text is built while sourceType is 5; only afterwards is sourceType changed
			// to 7 and the text stored as the log's buffer.
			String igc = Checksum.buildIgc(trackLog, appVersion);

			trackLog.taskStatus.sourceType = 7;
			GrowableByteBuffer buffer = new GrowableByteBuffer(igc.length()+10);
			buffer.writeString(igc);
			trackLog.buffer = buffer.toByteArray();

			trackLog.statistics = RouteFinder.findBestRoute(trackLog.markers, loopFlightGap, faiGreatestDistance);
			if (calculateTriangles) {
				trackLog.statistics.bestTriangles = RouteFinder.findBestPolygon(trackLog.markers, loopFlightGap);
			}

			// The first generated log replaces the empty placeholder; a later one replaces it only
			// while the current log's marker list is still empty.
			if (currentLog.markers.size()==0) {
				currentLog = trackLog;
			}

			pause(1000);
		}
	}

	@Override
	protected Integer doInBackground(Integer... params)
	{
		try {
			if (mode==0) {
				// With super.mode at 2, onPostExecute shows currentLog unless super.mode holds 3
				// or 4 when the task ends.
				super.mode = 2;
				generateTrackLogs();
			} else if (mode==1) {
				runFastLzTest();
			} else if (mode==2) {
				parseSkytraxxDebug();
			} else {
				publishProgress(statusKey, "Test task: Unsupported operation");
			}
		} catch (GpsErrors.GpsException e) {
			// A GpsException from either parser or from the generator ends the job with its
			// formatted message, and the task still returns 0.
			publishProgress(statusKey, e.formatMessage());
		}

		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		finished = true;

		if (gpsDump!=null) {
			if (mode==0 && !cancelled) {
				// For mode 0, super.mode picks the outcome: 3 and 4 log in under outputName,
				// passing 3 and 2, and a null outputName or any other value clears the task.
				if (super.mode==2) {
					gpsDump.showTrackLog(currentLog, null);
				} else if (super.mode==3) {
					if (outputName!=null) {
						gpsDump.showTrackLogWithLogin(currentLog, outputName, 3);
					} else {
						gpsDump.onClearTask();
					}
				} else if (super.mode==4) {
					if (outputName!=null) {
						gpsDump.showTrackLogWithLogin(currentLog, outputName, 2);
					} else {
						gpsDump.onClearTask();
					}
				} else {
					gpsDump.onClearTask();
				}
			} else {
				if (mode==1 && !cancelled) {
				}
				gpsDump.onClearTask();
			}
		}

		finishTask();
	}

	@Override
	protected void onProgressUpdate(String... values)
	{
		String tag = values[0];
		String msg = values[1];
		if (gpsDump!=null) {
			gpsDump.dispatchMessage(taskId, tag, msg);
		}
	}

	@Override
	protected void onCancelled()
	{
		finished = true;
		cancelled = true;

		if (gpsDump!=null) {
			gpsDump.onCancelTask();
		}
		finishTask();
	}

	@Override
	protected void onPreExecute()
	{
		gpsDump.onNoOp();
	}

	@Override
	public void attachActivity(Activity activity)
	{
		// The activity must be a GpsDump or the cast throws. After completion, mode 0 shows
		// currentLog whatever super.mode holds, and every other case clears the task.
		gpsDump = (GpsDump) activity;

		if (finished && gpsDump!=null) {
			if (mode==0 && !cancelled) {
				gpsDump.showTrackLog(currentLog, null);
			} else {
				if (mode==1 && !cancelled) {
				}
				gpsDump.onClearTask();
			}
			finishTask();
		}
	}
}
