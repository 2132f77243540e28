/*
 * Keeps per-event counters in a Properties table persisted to a private, per-process file, and
 * reports them as events in batches. start creates the Handler and reloads the file; recordCount
 * and scheduleFlush only send messages and do nothing before start. On the handler's looper,
 * message 1 increments a counter and schedules a save, message 2 writes the table out, and message
 * 3 reports each positive counter, clears the table and saves it.
 */
package app.metrics2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import app.device.ProcessInfo;
import apollo.download.MimeTypes;
import app.util.CounterSettings;

public class LocalEventStore implements Handler.Callback {

	public static final Properties pendingCounts = new Properties();
	/**
	 * Counts increments since the last successful store; it resets only when a store completes.
	 */
	public int pendingWrites;
	public static Handler handler = null;
	public static final String FILE_NAME = ProcessInfo.currentProcessName()
			+ "_alex_fs";
	public static boolean started = false;

	public final Context context;

	public LocalEventStore(Context ctx) {
		context = ctx;
	}

	/**
	 * Removing the pending message first collapses repeated calls into one flush 3 s after the
	 * latest call.
	 */
	public static void scheduleFlush() {
		if (handler != null) {
			handler.removeMessages(3);
			handler.sendEmptyMessageDelayed(3, 3000L);
		}
	}

	public static void start(Context ctx, Looper looper) {

		if (!started) {
			started = true;
			handler = new Handler(looper, new LocalEventStore(ctx));
			FileInputStream in = null;

			// restore the counters persisted by an earlier run
			try {
				in = ctx.openFileInput(FILE_NAME);
				if (in != null) {
					// A missing file makes openFileInput throw FileNotFoundException, an
					// IOException, so the first run silently starts with an empty table.
					pendingCounts.load(in);
				} else {
					StatsReporter.reportErrorCode(22);
				}
				
			} catch (IOException ignored) {
			} catch (java.lang.IllegalArgumentException ile) {
				String msg = ile.getMessage();
				// Properties.load rejects a malformed escape this way; the file is deleted so the
				// next start does not fail on it again.
				if (msg != null && msg.contains("Invalid Unicode sequence")) {
					ctx.deleteFile(FILE_NAME);
					StatsReporter.reportErrorCode(21);
				}
			} finally {
				if (null != in) {
					MimeTypes.closeQuietly(in);
				}
			}

		}

	}

	public static void recordCount(String id) {
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(1, id));
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		FileOutputStream out;
		switch (msg.what) {
		case 1:
			String key = "count_" + (String) msg.obj;
			String result = pendingCounts.getProperty(key, "0");
			int num = 0;

			try {
				// A non-numeric stored value counts as 0, so that key restarts at 1.
				num = Integer.parseInt(result);
			} catch (NumberFormatException ignored) {
			}

			pendingCounts.setProperty(key, String.valueOf(num + 1));
			++pendingWrites;
			// Example: nine quick increments give one save 3 s after the ninth; a tenth unsaved
			// increment puts a save at the front of the queue instead.
			handler.removeMessages(2);
			if (pendingWrites < 10) {
				handler.sendEmptyMessageDelayed(2, 3000L);
			} else {
				handler.sendMessageAtFrontOfQueue(handler.obtainMessage(2));
			}
			break;
		case 2:
			out = null;

			try {
				out = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
				if (out != null) {
					pendingCounts.store(out, (String) null);
					pendingWrites = 0;
				}
			} catch (AssertionError  e) {
				break;
			} catch (Exception ignored) {
			} finally {
				if (out != null) {
					MimeTypes.closeQuietly(out);
				}
			}
			break;
		case 3:
			Enumeration keys = pendingCounts.keys();

			while (keys.hasMoreElements()) {
				key = (String) keys.nextElement();
				if (key.startsWith("count_")) {
					String eventName = key.substring("count_".length());
					result = pendingCounts.getProperty(key, "0");
					num = 0;

					try {
						num = Integer.parseInt(result);
					} catch (NumberFormatException ignored) {
						;
					}

					if (num > 0) {
						Bundle counts = new Bundle();
						counts.putString("event_name_s", eventName);
						counts.putInt("event_count_l", num);

						try {
							Thread.sleep(1L);
						} catch (InterruptedException ignored) {
							;
						}

						StatsReporter.getReporter().trackEvent(67297397,
								counts);
					}
				}
			}

			// Clearing and then sending message 2 overwrites the file with an empty table, so
			// reported counts are not reloaded and sent again on the next start.
			CounterSettings.setLastFlushTime(System.currentTimeMillis());
			pendingCounts.clear();
			handler.sendEmptyMessage(2);
		}

		return false;
	}
}
