/*
 * Keeps string key-value settings in a private line-based file that is loaded on a background
 * thread, written back after a short delay, and reloaded when the file changes on disk. A
 * singleton PrefStore lazily builds a directory, the settings cache and a device-ID file, each
 * named by the decimal CRC32 of the package name plus a suffix. Its constructor warms these up on
 * a new thread. The static getters and setters all go through getString and putString, so reads
 * wait for the current load while writes only mark keys and schedule a flush. Several getters fall
 * back to named SharedPreferences files, ChannelReader or the device ID when the store holds
 * nothing.
 */
package app.core3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import app.core.SdkFacade;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class PrefStore {

	/**
	 * Built during class initialization, so the first use of any static member starts the warm-up
	 * thread in the constructor.
	 */
	public static volatile PrefStore inst = new PrefStore();

	/**
	 * Created by getPrefCache with double-checked locking on this instance; volatile so other
	 * threads see the fully built object.
	 */
	public volatile PrefFileCache cache;
	/**
	 * Created by getIdStore; the file behind it is not created until the first ID is written.
	 */
	public volatile DeviceIdStore idStore;
	public volatile File dir;

	/**
	 * The warm-up thread builds the cache, which starts its first load, and the ID store ahead of
	 * use; nobody joins it, and the getters build the same objects themselves if they run first.
	 */
	public PrefStore() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);

				// 提前实例化cache
				cacheOf(PrefStore.this);
				idStoreOf(PrefStore.this);
				new LegacyPrefsMigrator().migrateIfNeeded();

				SdkFacade.getLanguage();
			}
		};
		thread.start();
	}

	/**
	 * Has no body; calling it still forces class initialization, which constructs inst and starts
	 * the warm-up thread.
	 */
	public static void warmUp() {
	}

	public static List getAppList() {
		return ChannelReader.getTags(SdkFacade.getContext());
	}

	public static PrefFileCache cacheOf(PrefStore inst) {
		return inst.getPrefCache();
	}

	/**
	 * Reads block until a load finishes; puts update memory at once and debounce a write by 500 ms
	 * through message 100, while file events debounce a reload through message 101. Each write or
	 * load runs on its own short-lived thread, and data, pending and loaded are only touched under
	 * lock.
	 */
	public static class PrefFileCache extends FileObserver {
		public final File file;
		public Map data;
		/**
		 * For each key put since the last write, the values it held before those puts, with
		 * "$#null#$" standing for an absent value; writeFile uses it to decide whether anything
		 * changed.
		 */
		public Map pending;

		/**
		 * A line is key, separator, value, split at the first separator, so keys must not contain
		 * it and values must not contain a newline.
		 */
		public final String separator = "\":";

		public final Object lock = new Object();

		public final Handler handler;

		/**
		 * False while a load runs; awaitLoaded waits on lock until loadFile sets it and notifies.
		 */
		public boolean loaded = false;

		public PrefFileCache(File file) {
			super(file.getAbsolutePath(), FileObserver.MODIFY | FileObserver.ATTRIB | FileObserver.CREATE
							| FileObserver.MOVED_TO);
			this.file = file;
			data = new HashMap(10);
			pending = new HashMap(10);

			// Messages only start worker threads, so handling them on the main looper keeps file
			// I/O off that thread.
			this.handler = new Handler(createLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 100:
						startWriteThread();
						break;
					case 101:
						startLoadThread();
						break;
					}
				}
			};

			startLoadThread();
			startWatching();
		}

		/**
		 * Uses the main looper, or the looper of a new HandlerThread if getting it throws; a
		 * failed class lookup only adds a 200 ms pause first.
		 */
		public final Looper createLooper() {
			try {
				Class.forName("android.os.Handler");
				Class.forName("android.os.Looper");
			} catch (Throwable ignore) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
			}

			Looper looper = null;
			try {
				looper = Looper.getMainLooper();
			} catch (Throwable t) {
				HandlerThread thread = new HandlerThread("tempRf");
				thread.start();
				looper = thread.getLooper();
			}

			return looper;
		}

		/**
		 * Clears loaded before the thread starts, so readers arriving during a reload wait for
		 * fresh data.
		 */
		public final void startLoadThread() {
			synchronized (lock) {
				loaded = false;
			}
			Thread loadThread = new Thread("rrf-0l") {
				@Override
				public void run() {
					loadFile();
				}
			};
			loadThread.start();
		}

		public final void startWriteThread() {
			Thread writeThread = new Thread("rrf-0w") {
				@Override
				public void run() {
					writeFile();
				}
			};
			writeThread.start();
		}

		public boolean hasKey(String key) {
			awaitLoaded();
			boolean ret = false;
			synchronized (lock) {
				ret = data.containsKey(key);
			}
			return ret;
		}

		/**
		 * Interrupts are swallowed and the wait resumes, so callers return only after a load
		 * completes.
		 */
		public final void awaitLoaded() {
			synchronized (lock) {
				while (!loaded) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}

		/**
		 * Parses into a fresh map outside the lock so readers are not held during I/O; an
		 * exception mid-read discards the partial map, which then counts as empty.
		 */
		public final void loadFile() {
			Map tempData = new HashMap(10);
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				String s = null;
				while ((s = reader.readLine()) != null) {
					// Lines without the separator are skipped; the line abc":12 gives key abc and
					// value 12.
					int index = s.indexOf(separator);
					if (index < 0)
						continue;

					String key = s.substring(0, index);
					String value = s.substring(index + separator.length(), s.length());
					tempData.put(key, value);
				}
			} catch (Exception e) {
				tempData.clear();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception ex) {
					}
				}
			}

			// An empty result, from an empty file or a read error, keeps the in-memory map, so a
			// failed read never wipes values. Waiters are still released below. Keys put since the
			// last write keep their in-memory value, so a put made before the load is not lost.
			if (tempData.size() > 0) {
				synchronized (lock) {
					for (Object key : pending.keySet())
						tempData.put(key, data.get(key));
					data.clear();
					data = tempData;
				}
			}

			synchronized (lock) {
				loaded = true;
				lock.notifyAll();
			}
		}

		/**
		 * Snapshots both maps and clears pending under the lock, so puts made during the write are
		 * tracked for the next one.
		 */
		public final void writeFile() {
			Map temp = null;
			Map tempPending = null;
			synchronized (lock) {
				temp = new HashMap(data);
				tempPending = new HashMap(pending);
				pending.clear();
			}

			StringBuilder sb = new StringBuilder(2048);
			Set entries = temp.entrySet();
			boolean foundDiff = false;
			for (Iterator iter = entries.iterator(); iter.hasNext();) {
				Map.Entry element = (Map.Entry) iter.next();
				Object key = element.getKey();
				Object value = element.getValue();

				// A key changed when its set still holds something after removing the current
				// value. Example: "1" put as "2" leaves {"1"}, a change; "1" put as "1" leaves {},
				// none; "1" put as "2" then back to "1" leaves {"2"}, still a change.
				Set values = (Set) tempPending.get(key);
				if (values != null && values.size() > 0) {
					values.remove(value);
					if (values.size() > 0) {
						values.clear();
						foundDiff = true;
					}
				}

				sb.append(key);
				sb.append(separator);
				sb.append(value);
				sb.append('\n');
			}

			// Nothing differs, so the file is left alone; pending is already cleared, so those
			// puts are not looked at again.
			if (foundDiff == false) {
				return;
			}

			boolean flush = true;

			// Watching stops so this write and rename do not queue a reload of the file just
			// written.
			this.stopWatching();

			// Content goes to a sibling .bak file first, and the real file is replaced only after
			// the write and close both succeed, so a failed write leaves the old file as it was.
			File output = new File(file.getAbsoluteFile() + ".bak");

			FileOutputStream fos = null;
			OutputStream os = null;
			try {
				fos = new FileOutputStream(output);
				os = new BufferedOutputStream(fos);
				String s = sb.toString();
				os.write(s.getBytes());
				os.flush();
			} catch (Exception e) {
				flush = false;
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						flush = false;
					}
				}
			}
			temp.clear();

			if (flush) {
				if (output.exists()) {
					file.delete();
					output.renameTo(file);
				}
			} else {
				// The partial .bak file is removed; the in-memory data keeps the new values, so
				// reads still return them.
				output.delete();
				synchronized (lock) {
					// The keys of a failed write stay marked, so the next write takes them again.
					for (Object key : tempPending.keySet()) {
						Set values = (Set) pending.get(key);
						if (values == null)
							pending.put(key, values = new HashSet(4));
						values.add("$#null#$");
					}
				}
			}

			this.startWatching();
		}

		/**
		 * Blocks until loaded; an absent key, or one mapped to null, yields defaultVal.
		 */
		public String getValue(String key, String defaultVal) {
			awaitLoaded();
			String value = null;
			synchronized (lock) {
				value = (String) data.get(key);
			}
			if (value != null) {
				return value;
			} else {
				return defaultVal;
			}
		}

		/**
		 * Does not wait for the load. Restarting the 500 ms timer on each put means a burst of
		 * puts yields one write 500 ms after the last of them.
		 */
		public void putValue(String key, String value) {
			synchronized (lock) {
				Set list = (Set) pending.get(key);
				if (list == null) {
					list = new HashSet(4);
					pending.put(key, list);
				}

				// An absent key is recorded as "$#null#$", so the first put of a key counts as a
				// change at write time.
				String oldValue = (String) data.remove(key);
				if (oldValue == null) {
					oldValue = "$#null#$";
				}
				list.add(oldValue);

				data.put(key, value);
			}

			handler.removeMessages(100);
			handler.sendEmptyMessageDelayed(100, 500);
		}

		@Override
		public void onEvent(int event, String path) {
			// Masking drops flag bits outside the event set before the switch.
			event &= FileObserver.ALL_EVENTS;
			switch (event) {
			case FileObserver.MOVED_TO:
			case FileObserver.MODIFY:
			case FileObserver.CREATE:
			case FileObserver.ATTRIB:
				// Delay of 200 to 1200 ms from the clock: at 1234567 ms, 1234567 % 1001 is 334, so
				// the reload fires 534 ms later; another event before then restarts the delay.
				int grace = 200 + (int) (System.currentTimeMillis() % 1001);
				handler.removeMessages(101);
				handler.sendEmptyMessageDelayed(101, grace);
				break;
			}
		}
	}

	public static DeviceIdStore idStoreOf(PrefStore inst) {
		return inst.getIdStore();
	}

	public static String getStoredDeviceId(String defaultVal) {
		return inst.getIdStore().resolveId(defaultVal);
	}

	/**
	 * resolveId returns the cached ID, else the file's first line, else creates one while holding
	 * an exclusive lock on a sibling file, re-reading the ID file under that lock so an ID already
	 * written by another process is adopted rather than overwritten.
	 */
	public static class DeviceIdStore {
		public final File file;

		/**
		 * Can become null when the file exists but is empty; the isEmpty checks treat that like
		 * "".
		 */
		public volatile String cachedId = "";

		public DeviceIdStore(File file) {
			this.file = file;
		}

		/**
		 * Returns "" when the file is missing or unreadable and null when it is empty.
		 */
		public final String readFirstLine() {
			String id = "";
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				id = reader.readLine();
			} catch (Exception e) {
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception ex) {
					}
				}
			}
			return id;
		}

		/**
		 * Overwrites the whole file; errors are ignored, so a failed write only shows up as an
		 * empty read later.
		 */
		public final void writeFile(String s) {
			FileOutputStream fos = null;
			OutputStream os = null;
			try {
				fos = new FileOutputStream(file);
				os = new BufferedOutputStream(fos);
				os.write(s.getBytes());
				os.flush();
			} catch (Exception e) {
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
					}
				}
			}
		}

		/**
		 * Builds a 32-character ID from 10 random base-36 characters, the literal "11", the last 3
		 * base-36 digits of the build number, the current millisecond time in base 36 and the
		 * base-36 CRC32 of the package name, then pads or cuts it to 32.
		 */
		public final String generateId() {
			StringBuilder sb = new StringBuilder(128);

			SecureRandom sr = new SecureRandom();
			// Six random bytes form an unsigned 48-bit value, at most 10 base-36 digits, padded on
			// the right with zeros to exactly 10.
			byte[] bytes = new byte[6];
			sr.nextBytes(bytes);
			long sec = 0;
			for (int i = 0; i < bytes.length; i++) {
				sec <<= 8;
				sec |= bytes[i] & 0xff;
			}
			String rand = Long.toString(sec, 36) + "0000000000";
			rand = rand.substring(0, 10);
			sb.append(rand);

			sb.append("11");

			// Left-padded and cut to the last 3 digits: build number 5 gives "005", and 46656
			// (base-36 "1000") gives "000".
			rand = "000" + Long.toString(SdkFacade.getBuildNumber(), 36);
			sb.append(rand.substring(rand.length() - 3, rand.length()));

			long currentTime = System.currentTimeMillis();
			sb.append(Long.toString(currentTime, 36));

			String pkg = SdkFacade.getContext().getPackageName();
			if (TextUtils.isEmpty(pkg)) {
				pkg = "N/A";
			}
			Checksum sum = new CRC32();
			bytes = pkg.getBytes();
			sum.update(bytes, 0, bytes.length);
			long id = sum.getValue();
			sb.append(Long.toString(id, 36));

			// The CRC part is up to 7 digits, so the total can fall short; the gap takes the last
			// decimal digits of the same time, so a 29-character total gains 3 digits. Anything
			// past 32 is cut off.
			int len = sb.length();
			if (len < 32) {
				String time = "0000000000000000" + currentTime;
				int fixlen = 32 - len;
				int end = time.length();
				sb.append(time.substring(end - fixlen, end));
			} else if (len > 32) {
				sb.delete(32, len);
			}

			return sb.toString();
		}

		/**
		 * The fast path reads the volatile field without locking, and the file is also read before
		 * locking, so only the first creation pays for the monitor and the file lock.
		 */
		public String resolveId(String defaultVal) {
			if (!TextUtils.isEmpty(cachedId)) {
				return cachedId;
			}

			cachedId = readFirstLine();
			if (!TextUtils.isEmpty(cachedId)) {
				return cachedId;
			}

			synchronized (this) {
				if (!TextUtils.isEmpty(cachedId)) {
					return cachedId;
				} else {
					// A non-empty defaultVal becomes the ID when nothing is stored; only an empty
					// one triggers generateId.
					String id = defaultVal;
					if (TextUtils.isEmpty(id)) {
						id = generateId();
					}

					// lock与cachedId包含关系
					// 1. 发现cachedId为空，则检查lock中是否有文件，若有，则更新cachedId
					// 2. 若lock中不存在文件，则更新file后，更新cachedId

					synchronized (this) {
						FileLock flock = null;
						RandomAccessFile access = null;
						try {
							// Mode "rws" opens or creates the lock file beside the ID file; lock()
							// blocks until no other process holds it.
							access = new RandomAccessFile(new File(file.getAbsolutePath() + "0.l"), "rws");
							flock = access.getChannel().lock();
							String temp = readFirstLine();
							if (!TextUtils.isEmpty(temp)) {
								id = temp;
							} else {
								writeFile(id);
							}
						} catch (Exception e) {
							// When the lock cannot be taken, the same read-or-write runs without
							// it.
							String temp = readFirstLine();
							if (!TextUtils.isEmpty(temp)) {
								id = temp;
							} else {
								writeFile(id);
							}
						} finally {
							if (flock != null) {
								try {
									flock.release();
								} catch (Exception e) {
								}
							}
							if (access != null)
								try {
									access.close();
								} catch (Exception e) {
								}
						}
					}

					cachedId = id;
				}
			}

			return cachedId;
		}
	}

	/**
	 * The settings file sits in the getRspDir directory, named by the CRC32 of the package name
	 * plus "rinfo"; it is created empty if missing so the first load and the observer have a file
	 * to open.
	 */
	public final PrefFileCache getPrefCache() {
		if (this.cache == null) {
			synchronized (this) {
				if (this.cache == null) {
					File cacheDir = getRspDir();
					if (!cacheDir.isDirectory())
						cacheDir.mkdirs();
					String pkg = SdkFacade.getContext().getPackageName() + "rinfo";
					Checksum sum = new CRC32();
					byte[] bytes = pkg.getBytes();
					sum.update(bytes, 0, bytes.length);
					long id = sum.getValue();
					File temp1 = new File(cacheDir, id + "");
					if (!temp1.exists()) {
						try {
							temp1.createNewFile();
						} catch (IOException e) {
						}
					}

					this.cache = new PrefFileCache(temp1);
				}
			}
		}
		return this.cache;
	}

	/**
	 * Same naming with the "rcid" suffix; the file is not created here, so reads give "" until
	 * resolveId writes it.
	 */
	public final DeviceIdStore getIdStore() {
		if (this.idStore == null) {
			synchronized (this) {
				if (this.idStore == null) {
					File cacheDir = getRspDir();
					if (!cacheDir.isDirectory())
						cacheDir.mkdirs();
					String pkg = SdkFacade.getContext().getPackageName() + "rcid";
					Checksum sum = new CRC32();
					byte[] bytes = pkg.getBytes();
					sum.update(bytes, 0, bytes.length);
					long id = sum.getValue();
					File temp1 = new File(cacheDir, id + "");
					this.idStore = new DeviceIdStore(temp1);
				}
			}
		}
		return this.idStore;
	}

	/**
	 * Names the directory by the CRC32 of the package name plus "rsp" under the no-backup files
	 * directory; if that path exists but is not a directory, it is deleted and the fixed name
	 * "rsp" is used.
	 */
	public final File getRspDir() {
		if (this.dir == null) {
			synchronized (this) {
				if (this.dir == null) {
					Context context = SdkFacade.getContext();
					String pkg = context.getPackageName() + "rsp";
					Checksum sum = new CRC32();
					byte[] bytes = pkg.getBytes();
					sum.update(bytes, 0, bytes.length);
					long id = sum.getValue();
					File filesDir = this.getDataDir(context, false);
					File temp1 = new File(filesDir, id + "");
					if (!temp1.exists()) {
						temp1.mkdirs();
					}
					if (temp1.isDirectory()) {
					} else {
						temp1.delete();
						temp1 = new File(filesDir, "rsp");
						temp1.mkdirs();
					}
					this.dir = temp1;
				}
			}
		}
		return this.dir;
	}

	/**
	 * backup false picks the no-backup files directory, true the regular files directory; the code
	 * here passes only false.
	 */
	public final File getDataDir(final Context context, boolean backup) {
		File filesdir = null;
		if (!backup) {
			filesdir = context.getNoBackupFilesDir();
		} else {
			filesdir = context.getFilesDir();
		}
		return filesdir;
	}

	public static class ReferrerData {

		public final String data;
		public final long clickTime;
		public final long beginTime;

		public ReferrerData(String data, long clickTime, long beginTime) {
			this.data = data;
			this.clickTime = clickTime;
			this.beginTime = beginTime;
		}
	}

	/**
	 * True only while "key_p_a_c" was never stored; setActivatedFlag writes 0 or 1 there and makes
	 * this false.
	 */
	public static boolean isPaidUnchecked() {
		return !hasKey("key_p_a_c");
	}

	/**
	 * Offline, the answer is isFirstUseExpired alone. Online, flag 1 gives true, flag 0 false, and
	 * an absent or other flag gives true once 15 minutes have passed since the stored first-use
	 * time. A true result becomes false for channels ending in "016" unless Build.MANUFACTURER
	 * matches one specific maker.
	 */
	public static boolean isActivationNeeded() {
		if (!SdkFacade.isNetworkAvailable()) {
			return isFirstUseExpired();
		}

		long paidFlag = getLong3("key_p_a_c", -1);
		boolean isPaid = paidFlag == 1;
		if (!isPaid) {
			boolean needAct = false;

			// The do-while(false) lets break skip the time check when no first-use time is stored.
			do {
				if (paidFlag != 0) {
					long first = getLong3("key_first_use_a_l_time", 0);
					if (first <= 0) {
						break;
					}

					// 15 minutes is 900000 ms; a first use 20 minutes ago gives 1200000, which
					// exceeds it. In debug mode passing the limit also stores flag 1, so later
					// calls take the flag path.
					long grace = 15 * 60 * 1000;
					if (System.currentTimeMillis() - first > grace) {
						needAct = true;

						if (SdkFacade.isDebugMode()) {
							setActivatedFlag(true);
						}
					}
				}
			} while (false);

			if (needAct) {
				String channel = ChannelReader.getChannel(SdkFacade.getContext());
				if (channel.endsWith("016")) {
					if (!"vivo".equalsIgnoreCase(Build.MANUFACTURER)) {
						needAct = false;
					}
				}
			}
			return needAct;
		}

		String channel = ChannelReader.getChannel(SdkFacade.getContext());
		if (channel.endsWith("016")) {
			if (!"vivo".equalsIgnoreCase(Build.MANUFACTURER)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same flag and 15-minute rules as the online check, without the channel and maker condition.
	 */
	public static boolean isFirstUseExpired() {
		long paidFlag = getLong3("key_p_a_c", -1);
		boolean isPaid = paidFlag == 1;
		if (!isPaid) {
			boolean needAct = false;

			do {
				if (paidFlag != 0) {
					long first = getLong3("key_first_use_a_l_time", 0);
					if (first <= 0) {
						break;
					}

					long grace = 15 * 60 * 1000;
					if (System.currentTimeMillis() - first > grace) {
						needAct = true;

						if (SdkFacade.isDebugMode()) {
							setActivatedFlag(true);
						}
					}
				}
			} while (false);

			return needAct;
		}

		return true;
	}

	public static boolean isUserActive() {
		long activate_time = PrefStore.getLong3("nrf_act_u_csn_ud", 0);
		if (activate_time > 0) {
			return true;
		}

		return false;
	}

	/**
	 * A missing or zero server time falls back to the first-use time, but only when a click
	 * channel is stored; otherwise the result is 0.
	 */
	public static long getServerActivateTime() {
		long value = getLong3("nrf_act_ser_time", 0);
		if (value == 0) {
			if (hasChannel()) {
				value = getFirstUseTime();
			}
		}
		return value;
	}

	public static int getRegAttrInfo() {
		int i = getInt("sp_reg_attr_info", -1);
		return i;
	}

	/**
	 * Narrows by casting, so large values wrap: 4294967297 becomes 1.
	 */
	public static int getInt(String key, long defaultValue) {
		return (int) getLong3(key, defaultValue);
	}

	/**
	 * Missing keys read as "", which fails to parse, so the default is returned, as it is for any
	 * text that is not a plain decimal long.
	 */
	public static long getLong3(String key, long defaultValue) {
		String s = getString(key, "");
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Falls back to the long under the same key in the neptuneplus_pref SharedPreferences when the
	 * store gives 0 or nothing.
	 */
	public static long getLastUpdateInsVc() {
		long last_last_update_ins_version_code = getLong3("sp_last_last_update_ins_vc", 0);
		if (last_last_update_ins_version_code == 0) {
			SharedPreferences config = SdkFacade.getContext().getSharedPreferences("neptuneplus_pref",
							Context.MODE_PRIVATE);
			last_last_update_ins_version_code = config.getLong("sp_last_last_update_ins_vc", 0);
		}
		return last_last_update_ins_version_code;
	}

	public static long getFirstInstallVersion() {
		long first_ins_vc = getLong3("sp_first_ins_vc", 0);
		return first_ins_vc;
	}

	public static long getFirstUseTime() {
		long activate_time = getLong3("key_first_use_a_l_time", 0);
		return activate_time;
	}

	/**
	 * Tries the store's "ch", then the "rg" preferences, then "m_s_p" in "interlaken", then
	 * ChannelReader; what is found is returned but not saved back.
	 */
	public static String getChannel() {
		String value = getString("ch", "");
		if (TextUtils.isEmpty(value)) {
			Context c = SdkFacade.getContext();
			SharedPreferences config = c.getSharedPreferences("rg", Context.MODE_PRIVATE);
			value = config.getString("ch", "");
			if (TextUtils.isEmpty(value)) {
				config = c.getSharedPreferences("interlaken", Context.MODE_PRIVATE);
				value = config.getString("m_s_p", "");
			}
			if (TextUtils.isEmpty(value)) {
				value = ChannelReader.getChannel(SdkFacade.getContext());
			}
		}
		return value;
	}

	/**
	 * Same fallback style for "cl", ending at the device ID, which resolveId creates and stores if
	 * none exists, so the result is not empty.
	 */
	public static String getClickChannelWithDeviceId() {
		String value = getString("cl", "");
		if (TextUtils.isEmpty(value)) {
			Context c = SdkFacade.getContext();
			SharedPreferences config = c.getSharedPreferences("rg", Context.MODE_PRIVATE);
			value = config.getString("cl", "");
			if (TextUtils.isEmpty(value)) {
				value = getStoredDeviceId("");
			}
		}

		return value;
	}

	public static String getRegClickId() {
		String value = getString("r_cl_i", "");
		if (TextUtils.isEmpty(value)) {
			SharedPreferences config = SdkFacade.getContext().getSharedPreferences("interlaken", Context.MODE_PRIVATE);
			value = config.getString("r_cl_i", "");
			if (TextUtils.isEmpty(value)) {
				value = getStoredDeviceId("");
			}
		}
		return value;
	}

	public static ReferrerData getReferrerData() {
		return buildReferrerData(true);
	}

	/**
	 * Returns null when nothing is stored, otherwise the comma-separated entries in stored order.
	 */
	public static String[] getReferrerList() {
		String value = getString("sp_key_referrer_list", null);
		if (TextUtils.isEmpty(value)) {
			return null;
		} else {
			String[] list = value.split(",");
			return list;
		}
	}

	public static String getToken() {
		String value = getString("tk", "");
		if (TextUtils.isEmpty(value)) {
			SharedPreferences config = SdkFacade.getContext().getSharedPreferences("rg", Context.MODE_PRIVATE);
			value = config.getString("tk", "");
		}
		return value;
	}

	public static boolean hasKey(String key) {
		boolean ret = inst.getPrefCache().hasKey(key);
		return ret;
	}

	/**
	 * Checks only the store and the "rg" preferences, without the device-ID fallback of
	 * getClickChannelWithDeviceId.
	 */
	public static boolean hasChannel() {
		String value = getString("cl", "");
		if (TextUtils.isEmpty(value)) {
			SharedPreferences config = SdkFacade.getContext().getSharedPreferences("rg", Context.MODE_PRIVATE);
			value = config.getString("cl", "");
		}
		return !TextUtils.isEmpty(value);
	}

	// 注意：未保存点击ID时返回true
	public static boolean hasRegClickId() {
		String value = getString("r_cl_i", "");
		if (TextUtils.isEmpty(value)) {
			SharedPreferences config = SdkFacade.getContext().getSharedPreferences("interlaken", Context.MODE_PRIVATE);
			value = config.getString("r_cl_i", "");
		}
		return TextUtils.isEmpty(value);
	}

	public static void saveReferrerApiData(String data, long clickTime, long beginTime) {
		putString("sp_key_referrer_api_data", data);
		putLong("sp_key_referrer_api_click_time", clickTime);
		putLong("sp_key_referrer_api_begin_time", beginTime);
	}

	/**
	 * Reads back the three keys written by saveReferrerApiData; missing values come back as "" and
	 * 0.
	 */
	public static ReferrerData buildReferrerData(boolean withoutChannel) {
		String data = getString("sp_key_referrer_api_data", "");
		long clickTime = getLong3("sp_key_referrer_api_click_time", 0);
		long beginTime = getLong3("sp_key_referrer_api_begin_time", 0);
		return new ReferrerData(data, clickTime, beginTime);
	}

	public static void saveRegAttrInfo(int value) {
		putInt("sp_reg_attr_info", value);
	}

	public static void saveToken(String token) {
		if (!TextUtils.isEmpty(token)) {
			putString("tk", token);
		}
	}

	/**
	 * Writes only once: if "tg" already exists, or the list is null or empty, nothing happens.
	 * Tags are joined with commas without escaping.
	 */
	public static void saveTags(List tags) {
		if (tags != null && tags.size() > 0) {
			if (!hasKey("tg")) {
				StringBuilder sb = new StringBuilder();
				boolean first = true;
				for (Iterator it = tags.iterator(); it.hasNext();) {
					String tag = (String) it.next();

					if (first) {
						first = false;
					} else {
						sb.append(",");
					}
					sb.append(tag);
				}

				putString("tg", sb.toString());
			}
		}
	}

	/**
	 * Non-positive times are ignored, so a stored server time is never replaced by 0.
	 */
	public static void saveServerTime(long date) {
		if (date > 0)
			putLong("nrf_act_ser_time", date);
	}

	public static void setActivatedFlag(boolean paid) {
		putLong("key_p_a_c", paid ? 1 : 0);
	}

	/**
	 * Keeps a comma-separated list of at most 5 referrers. An empty or duplicate referrer returns
	 * false and writes nothing.
	 */
	public static boolean addReferrerToList(String referrer) {
		boolean succ = false;

		if (!TextUtils.isEmpty(referrer)) {
			String value = getString("sp_key_referrer_list", null);
			if (!TextUtils.isEmpty(value)) {
				String[] list = value.split(",");

				boolean exist = false;
				for (int i = 0; i < list.length; i++) {
					if (TextUtils.equals(referrer, list[i])) {
						exist = true;
						break;
					}
				}
				if (exist) {
					return false;
				} else {
					int limit = 5;

					// When full, the first entry stays, the oldest of the rest is dropped and the
					// new one goes last: a,b,c,d,e plus f copies c,d,e from index 2 and gives
					// a,c,d,e,f. A stored list of 7 keeps its first and last three.
					if (list.length >= limit) {
						String[] temp = new String[limit];
						temp[0] = list[0];
						temp[limit - 1] = referrer;
						int size = list.length;
						int start = size - limit + 2;
						System.arraycopy(list, start, temp, 1, limit - 2);

						list = temp;

						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < list.length; i++) {
							String item = list[i];

							if (sb.length() > 0) {
								sb.append(",");
							}
							sb.append(item);
						}

						value = sb.toString();
					} else {
						value = value + "," + referrer;
					}
					succ = true;
				}

			} else {
				value = referrer;
				succ = true;
			}

			putString("sp_key_referrer_list", value);
		}

		return succ;
	}

	public static void saveRegCampaign(String campaign) {
		putString("sp_r_c_p_n", campaign);
	}

	/**
	 * Empty channels are ignored, so a saved channel can never be cleared through here.
	 */
	public static synchronized void saveChannel(String channel) {
		if (!TextUtils.isEmpty(channel)) {
			putString("ch", channel);
		}
	}

	public static void saveClickChannel(String clickChannel) {
		if (!TextUtils.isEmpty(clickChannel)) {
			putString("cl", clickChannel);
		}
	}

	public static void saveRegMac(String macAddress) {
		putString("sp_r_m_a_c", macAddress);
	}

	public static void saveRegClickId(String clickId) {
		if (!TextUtils.isEmpty(clickId)) {
			putString("r_cl_i", clickId);
		}
	}

	/**
	 * Numbers are stored as decimal text and read back through getLong3.
	 */
	public static void putInt(String key, int value) {
		putString(key, value + "");
	}

	public static void putLong(String key, long value) {
		putString(key, value + "");
	}

	/**
	 * Returns once memory is updated; the file is written about 500 ms later on a worker thread.
	 */
	public static void putString(String key, String value) {
		inst.getPrefCache().putValue(key, value);
	}

	/**
	 * Blocks until the cache finishes its current load, including a reload triggered by a file
	 * change.
	 */
	public static String getString(String key, String defaultValue) {
		return inst.getPrefCache().getValue(key, defaultValue);
	}
}
