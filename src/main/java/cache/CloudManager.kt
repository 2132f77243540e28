/*
 * Coordinates a remote-config layer that spans several app processes. init runs at most once: it
 * wires collaborators, registers the local-store schemas, and starts doInit on a new thread.
 * doInit builds the sync handler (main process only), registers broadcast receivers, preloads
 * cached properties, and sets ready last. Methods gated on ready drop their work until then. Other
 * processes reach the main process through package-scoped broadcasts caught by the tag receiver,
 * or through CCService. Listener maps are guarded by locking on the map itself, and the "_ANY" key
 * holds listeners that want every key.
 */
package cache

import app.experiment.BundleUtils
import app.experiment.DatabaseHelper
import app.experiment.EventBusBridge
import app.experiment.ExperimentCache
import app.experiment.ExperimentLifecycleRegistrar
import app.experiment.ExperimentManager
import app.experiment.ExperimentTableSchema
import app.experiment.AppTableSchema
import app.experiment.BundleInfoProvider
import app.experiment.ExpTableSchema
import app.experiment.FileTableSchema
import app.experiment.KeyValueSchema
import app.experiment.LocalStore
import app.experiment.NetworkChangeCallback
import app.experiment.NetworkChangeReceiver
import app.experiment.ReceiverCompat
import app.experiment.StatsReporter
import app.experiment.SyncTrigger
import app.experiment.TagsBroadcastReceiver
import app.experiment.UpdateBroadcastReceiver
import app.experiment.UpdateHandler
import app.config.KeywordConfig
import app.core.SdkFacade
import app.assets.AssetLoader
import app.core2.SdkRegistry
import app.device.DeviceInfoUtils
import app.device.DelayUtils
import apollo.download.MimeTypes
import app.device.BitSwapper
import app.device.JSONMerge
import app.worker.WorkerThreads
import app.broadcast.BroadcastActions
import remoteconfig.ConfigSource
import remoteconfig.ConfigSource.ProtectionMode
import remoteconfig.RemoteConfig.ConfigListener
import remoteconfig.RemoteConfig.KeyListener
import app.prefs.PrefUtils
import org.cc.component.CCService

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.text.TextUtils

import androidx.core.content.ContextCompat

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.CRC32

/**
 * 云控管理工具类
 */
@SuppressLint("StaticFieldLeak")
object CloudManager {
	/**
	 * Filled only by the init block; as a set, repeated entries collapse into one.
	 */
	private val configKeys = HashSet<String>()
	private val coreKeys = HashSet<String>()
	/**
	 * Assigned only in doInit of the main process, before ready is set, so ready-gated code in the
	 * main process can dereference it.
	 */
	@JvmField
	var syncHandler: UpdateHandler? = null

	@JvmField
	val sharedMap = HashMap<String, Any>()

	/**
	 * Set by init and read by doInit to decide whether the Android ID is fetched.
	 */
	@JvmField
	var config: ConfigSource? = null
	/**
	 * Maps a key, or "_ANY", to listeners; every access synchronizes on this map.
	 */
	private val listenersByKey = HashMap<String, HashSet<ConfigListener>>()
	private val broadcastListeners = HashMap<String, HashSet<KeyListener>>()
	/**
	 * Ensures the body of init runs once per process, even if init is called again with another
	 * source.
	 */
	private val started = AtomicBoolean(false)
	@JvmField
	val ready = AtomicBoolean(false)
	private val tags = HashSet<String>()
	/**
	 * Lower-cased key names collected by registerKeys in the main process; guarded by locking on
	 * the set.
	 */
	@JvmField
	val pendingNames = HashSet<String>()
	private val keyPrefix = BitSwapper.decodeToString(byteArrayOf())
	private val keySuffix = BitSwapper.decodeToString(byteArrayOf())
	@JvmField
	val actionName = BitSwapper.decodeToString(byteArrayOf())
	@JvmField
	var syncEnabled = true


	init {
		// default cloud keys
		configKeys.addAll(listOf("AUTO_DAY_COUNT", ""))
		configKeys.addAll(
			listOf(
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "",
				"", "", "", "",
			)
		)
		coreKeys.addAll(listOf(keyPrefix, "core", keySuffix, "main", ""))
	}

	/**
	 * 分发同步事件：主进程延迟交给处理线程，其他进程通过广播发送
	 */
	@JvmStatic
	fun dispatchMessage(event: SyncTrigger) {
		// Events arriving before doInit finishes are dropped, not queued.
		if(!ready.get()) return
		if (SdkFacade.isMainProcess()) {
			val handler = syncHandler!!
			// Removing pending what=1 messages first keeps only the newest event, and each call
			// pushes delivery back; with getDelayMillis() returning 0, the event runs 5000 ms
			// after the last call.
			handler.removeMessages(1)
			val delay = DelayUtils.getDelayMillis() + 5000L
			handler.sendMessageDelayed(handler.obtainMessage(1, event), delay)
		} else {
			// This action is in the main-process tag filter, so the event is handed to that
			// process's handler. setPackage keeps the broadcast inside the app.
			val handleBroadcast = Intent("seDDuIuFXoP")
			handleBroadcast.putExtra("ef", event)
			val context = SdkFacade.getContext()
			handleBroadcast.setPackage(context.getPackageName())
			try {
				context.sendBroadcast(handleBroadcast)
			} catch (e: Throwable) {
			}
		}
	}

	@JvmStatic
	fun init(source: ConfigSource) {
		// compareAndSet makes a second call return at once, keeping the first source.
		if (!started.compareAndSet(false, true)) return

		config = source

		val mainProcess = SdkFacade.isMainProcess()

		// Processes other than the main one start CCService so that the service is running for
		// them.
		if(!mainProcess) {
			val serviceIntent = Intent()
			val context = SdkFacade.getContext()
			serviceIntent.setClass(context, CCService::class.java)
			try {
				context.startService(serviceIntent)
			} catch (e: Exception) {
			}
		}

		JSONMerge.setListener(DefaultListener())
		AssetLoader.setResolver(::getFileIfExists)
		SdkRegistry.setBridge(EventBusBridge())
		ExperimentLifecycleRegistrar.register(SdkFacade.getApplication())
		ExperimentManager.start()

		// init local store
		LocalStore.entries.add(ExperimentTableSchema())
		// Schemas are appended before DatabaseHelper is built from the same list, so they must all
		// be added first.
		LocalStore.entries.add(KeyValueSchema())
		LocalStore.entries.add(AppTableSchema())
		LocalStore.entries.add(FileTableSchema())
		LocalStore.entries.add(ExpTableSchema())
		LocalStore.dbHelper = DatabaseHelper(LocalStore.entries)

		// doInit runs asynchronously, so init returns while ready is still false.
		Thread { doInit(mainProcess) }.start()
		SyncTrigger.trigger()
		SdkRegistry.initEvents()
	}

	@JvmStatic
	fun registerListener(listener: ConfigListener, keys: Array<String>) {
		// The array is copied, and an empty array registers under "_ANY". Empty keys are skipped,
		// and a set stores a listener only once per key.
		val list = keys.copyOf()
		val keysArray = if (list.isEmpty()) arrayOf("_ANY") else list
		for (key in keysArray) {
			if (!TextUtils.isEmpty(key)) {
				synchronized(listenersByKey) {
					listenersByKey.getOrPut(key) { HashSet() }.add(listener)
				}
			}
		}
	}

	/**
	 * Register a listener for broadcast notifications of specific keys.
	 */
	@JvmStatic
	fun registerBroadcastListener(listener: KeyListener, keys: Array<String>) {
		val list = keys.copyOf()
		val keysArray = if (list.isEmpty()) arrayOf("_ANY") else list
		// Unlike registerListener, the lock is held across the whole loop, so all keys become
		// visible together.
		synchronized(broadcastListeners) {
			for (key in keysArray) {
				if (TextUtils.isEmpty(key)) continue
				broadcastListeners.getOrPut(key) { HashSet() }.add(listener)
			}
		}
	}

	@JvmStatic
	fun notifyUpdate(context: Context) {
		if(!ready.get()) {
			return
		}
		// Gated on ready, unlike sendTimestamp; the action is in the main-process tag filter.
		val broadcastIntent = Intent("MEtJaRdHrRkcPbFJIIdCibDdOAkGZAIg")
		broadcastIntent.setPackage(context.getPackageName())

		try {
			context.sendBroadcast(broadcastIntent)
		} catch (t: Throwable) {
		}
	}

	/**
	 * Broadcast a timestamp within the app's package.
	 */
	@JvmStatic
	fun sendTimestamp(context: Context, timestamp: Long) {
		// This action is in the update filter that doInit registers in every process.
		val broadcastIntent =
			Intent("mtdDgERTwDVDxGcxVJBqyyXQdEBWQ")
		broadcastIntent.setPackage(context.getPackageName())
		broadcastIntent.putExtra("eut", timestamp)
		try {
			context.sendBroadcast(broadcastIntent)
		} catch (t: Throwable) {
		}
	}

	@JvmStatic
	fun sendString(context: Context, action: String) {
		if(!ready.get()) {
			return
		}
		val broadcastIntent = Intent("qJfcGosHEyYSfxDxTJHAdSqeecZmifl")
		broadcastIntent.putExtra("ens", action)
		broadcastIntent.setPackage(context.getPackageName())
		try {
			context.sendBroadcast(broadcastIntent)
		} catch (t: Throwable) {
		}
	}

	@JvmStatic
	fun sendAll(
		context: Context,
		scopeSet: HashSet<String>,
		timestamp: Long,
		data: HashMap<String, *>,
	) {
		val broadcastIntent =
			Intent("gnbn.DVeOq")
		broadcastIntent.setPackage(context.getPackageName())
		// The scopes go out as a String array under "ens", the extra name that sendString uses for
		// a single string, so receivers tell them apart by action.
		val scopeArray = scopeSet.toTypedArray()
		broadcastIntent.putExtra("ens", scopeArray)
		broadcastIntent.putExtra("evs", data)
		broadcastIntent.putExtra("eut", timestamp)

		try {
			context.sendBroadcast(broadcastIntent)
		} catch (t: Throwable) {
		}
	}

	@JvmStatic
	fun dispatchEvent(key: String, newValue: Map<*, *>?) {
		// Callbacks run while the lock is held, key-specific listeners first and then "_ANY". A
		// listener in both sets is called twice.
		synchronized(listenersByKey) {
			listenersByKey[key]?.forEach { it.onConfigChanged(key, newValue) }
			listenersByKey["_ANY"]?.forEach { it.onConfigChanged(key, newValue) }
		}
	}

	fun doInit(mainProcess: Boolean) {
		val context = SdkFacade.getContext()
		PrefUtils.init(context)

		// The Android ID is read only in NONE_MODE.
		if (config?.getProtectionMode() == ProtectionMode.NONE_MODE) {
			DeviceInfoUtils.getAndroidId(SdkFacade.getContext())
		}

		// init update handler
		if (mainProcess) {
			// The thread must be started before its looper is passed to UpdateHandler.
			val ht = HandlerThread("")
			ht.start()
			syncHandler = UpdateHandler(ht.looper, context)

			// 统计初始化
			val eventBundle = BundleUtils.createBundle("action_s", "cloud_init")
			eventBundle.putString("name_s", "cloud_handle_init")
			StatsReporter.sendEvent(eventBundle, true)

			// 注册云控字段
			registerKeys(keyPrefix, "core", keySuffix, "main", "")
			SdkFacade.setInfoProvider(BundleInfoProvider())

			// Two "final" events go out with the same id: one with the authorization result as "1"
			// or "0", one with the keyword level.
			if (SdkFacade.shouldReportAuth()) {
				val initBundle = Bundle()
				initBundle.putString("name_s", "auth_type")
				initBundle.putString("type_s", "final")
				initBundle.putString("result_code_s", if (SdkFacade.isAuthorized()) "1" else "0")
				SdkFacade.dispatchEvent("", 84066677, initBundle)

				val initBundle1 = Bundle()
				initBundle1.putString("name_s", "origin_type")
				initBundle1.putString("type_s", "final")
				initBundle1.putString("result_code_s", KeywordConfig.getLevel().toString())
				SdkFacade.dispatchEvent("", 84066677, initBundle1)
			}

			// Register network change listener
			val context = SdkFacade.getContext()
			// With the network-state permission, a default network callback is used; otherwise a
			// receiver listens for actionName.
			if (ContextCompat.checkSelfPermission(
					context,
					android.Manifest.permission.ACCESS_NETWORK_STATE,
				) == PackageManager.PERMISSION_GRANTED
			) {
				val connectivityManager =
					context.getSystemService("connectivity") as ConnectivityManager
				try {
					val callback = NetworkChangeCallback()
					connectivityManager.registerDefaultNetworkCallback(callback)
				} catch (securityException: SecurityException) {
				}
			} else {
				val networkFilter = IntentFilter(actionName)
				val receiver = NetworkChangeReceiver()
				context.registerReceiver(receiver, networkFilter)
			}

			// Register tag change receiver
			val tagFilter = IntentFilter("IFfYSHJfcdOYRVYtvDobBAKL")
			tagFilter.addAction("GYcR.cBLugaBoa")
			tagFilter.addAction("seDDuIuFXoP")
			tagFilter.addAction("MEtJaRdHrRkcPbFJIIdCibDdOAkGZAIg")
			tagFilter.addAction("qJfcGosHEyYSfxDxTJHAdSqeecZmifl")
			tagFilter.addAction(KeywordConfig.ACTION)
			tagFilter.addAction(BroadcastActions.ACTION)

			try {
				// The handler was assigned earlier in this same branch, so the non-null assertion
				// holds.
				val tagReceiver = TagsBroadcastReceiver(syncHandler!!)
				ReceiverCompat.registerReceiver(context, tagReceiver,
					tagFilter)
			} catch (exception: Exception) {
			}
		}

		// Registered in every process; the worker-thread handler makes the receiver run off the
		// main thread.
		val updateFilter = IntentFilter("gnbn.DVeOq")
		updateFilter.addAction("mtdDgERTwDVDxGcxVJBqyyXQdEBWQ")
		updateFilter.addAction("GqhgAdvXWOHfRVzw")
		try {
			val updateReceiver = UpdateBroadcastReceiver()
			ReceiverCompat.registerWithHandler(context, updateReceiver, updateFilter,
				Handler(WorkerThreads.getThread().getLooper())
			)
		} catch (exception: Exception) {
		}

		// load cached properties
		val cache = ExperimentCache.propertyCache
		// A missing helper or database gives an empty name list, so nothing is preloaded.
		val database =
			LocalStore.dbHelper?.openReadable()
		val tableNames =
			if (database != null) {
				val names = ArrayList<String>()
				var cursor: Cursor? = null
				try {
					// Asks table "f" for column "f_n", ordered by "v_c" descending and limited to
					// 10 rows, giving at most the ten names with the highest "v_c".
					cursor = database.query(
						"f",
						arrayOf("f_n"),
						"", null, null, null, "v_c DESC", 10.toString(),
					)
					if (cursor != null && cursor.moveToFirst()) {
						do {
							names.add(cursor.getString(0))
						} while (cursor.moveToNext())
					}
				} catch (exception: Exception) {
				} finally {
					// The cursor is closed even after an exception; names read before the failure
					// are kept.
					if (cursor != null) MimeTypes.closeQuietly(cursor)
				}
				names
			} else {
				ArrayList()
			}

		for (tableName in tableNames) {
			val experiment = ExperimentCache.loadProperties(tableName)
			// Names whose properties fail to load are skipped, not cached.
			if (experiment == null) continue
			cache.put(tableName, experiment)
		}

		// Set last so that gated methods see the handler and the filled cache.
		ready.set(true)
	}

	/**
	 * check in bucket
	 */
	@JvmStatic
	fun isInBucket(experimentKey: String): Boolean {
		// With the experiment value at 1 (also the default), each CRC32 is reduced mod 100 and
		// then divided by 10, giving buckets 0–9. Example: a device hash of 47 gives bucket 4, so
		// a key hashing to 43 matches and one hashing to 52 (bucket 5) does not.
		if (ExperimentCache.getExperimentInt("", 1) == 1) {
			val deviceId = SdkFacade.getDeviceId()
			val crc32 = CRC32()
			crc32.update(deviceId.toByteArray())
			val deviceHash = (crc32.value % 100).toInt()
			val deviceBucket = deviceHash / 10
			crc32.reset()
			crc32.update(experimentKey.toByteArray())
			val experimentHash = (crc32.value % 100).toInt()
			val experimentBucket = experimentHash / 10
			return deviceBucket == experimentBucket
		} else {
			// When bucketing is off, every key counts as in bucket.
			return true
		}
	}

	@JvmStatic
	fun broadcastString(action: String) {
		// This action is in the update filter; it is not gated on ready.
		val broadcastIntent =
			Intent("GqhgAdvXWOHfRVzw")
		val context = SdkFacade.getContext()
		broadcastIntent.setPackage(context.getPackageName())
		broadcastIntent.putExtra("ens", action)
		try {
			context.sendBroadcast(broadcastIntent)
		} catch (t: Throwable) {
		}
	}

	/**
	 * Broadcast a map within the app's package.
	 */
	@JvmStatic
	fun sendMapBroadcast(data: HashMap<String, Any>) {
		val broadcastIntent =
			Intent("IFfYSHJfcdOYRVYtvDobBAKL")
		val context = SdkFacade.getContext()
		broadcastIntent.setPackage(context.getPackageName())
		broadcastIntent.putExtra("evs", data)

		try {
			context.sendBroadcast(broadcastIntent)
		} catch (t: Throwable) {
		}
	}

	@JvmStatic
	fun broadcastMap(newParams: HashMap<String, Any>) {
		val broadcastIntent =
			Intent("GYcR.cBLugaBoa")
		val context = SdkFacade.getContext()
		broadcastIntent.setPackage(context.getPackageName())
		broadcastIntent.putExtra("evs", newParams)

		try {
			context.sendBroadcast(broadcastIntent)
		} catch (t: Throwable) {
		}
	}

	/**
	 * Passed to AssetLoader in init as its resolver; looks only in the app's files directory.
	 */
	fun getFileIfExists(context: Context, filename: String): File? {
		val file = File(context.getFilesDir(), filename)
		return when {
			!file.exists() -> null
			else -> file
		}
	}

	@JvmStatic
	fun dispatchBroadcast(key: String) {
		// listeners are copied under the lock and called outside of it
		val keyListeners = synchronized(broadcastListeners) {
			// Each copy is taken under its own lock. Key-specific listeners run first, and a
			// listener registered both ways is called twice.
			HashSet(broadcastListeners[key] ?: HashSet())
		}
		keyListeners.forEach { it.onKeyChanged(key) }
		val anyListeners = synchronized(broadcastListeners) {
			HashSet(broadcastListeners["_ANY"] ?: HashSet())
		}
		anyListeners.forEach { it.onKeyChanged(key) }
	}

	@JvmStatic
	fun registerKeys(vararg keys: String) {
		if (SdkFacade.isMainProcess()) {
			synchronized(pendingNames) {
				// Locale.US keeps case folding fixed, so "Core" and "core" become one entry.
				for (key in keys) pendingNames.add(key.lowercase(Locale.US))
			}
		} else {
			// Other processes forward the keys unchanged to CCService as a String array under
			// "ens".
			val cc = Intent("")
			cc.putExtra("ens", keys)
			val context = SdkFacade.getContext()
			cc.setClass(context, CCService::class.java)
			try {
				context.startService(cc)
			} catch (exception: Exception) {
			}
		}
	}

	@Throws(
		IllegalAccessException::class,
		InstantiationException::class,
		NoSuchMethodException::class,
		InvocationTargetException::class,
	)
	@JvmStatic
	fun getModule(cls: Class<out ExpiryGate>, create: Boolean): ExpiryGate? {
		// Once a handler exists, only a task of exactly cls matches, not a subclass. create is
		// then ignored, so the result is null if none matches.
		val ht = syncHandler
		if (ht != null) {
			return ht.tasks.firstOrNull { it.javaClass == cls }
		}
		if (!create) {
			return null
		}
		// Without a handler, a new instance is built by reflection with a Context constructor and
		// is not stored; reflection failures propagate as declared.
		return cls.getConstructor(Context::class.java).newInstance(SdkFacade.getContext())
	}
}
