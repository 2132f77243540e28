package app.experiment;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.util.LruCache;

import app.core.SdkFacade;
import apollo.download.MimeTypes;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Experiment values are cached in memory and .prop files are loaded lazily. Keys and files that
 * were not found are remembered so they are not looked up again.
 */
public abstract class ExperimentCache {
    /**
     * The cache is bounded at 500 entries, so an evicted key goes back through
     * fetchExperimentValue.
     */
    public static final LruCache<String, String> valueCache = new LruCache<>(500);
    public static final PropertiesLruCache propertyCache = new PropertiesLruCache();
    public static final CopyOnWriteArraySet<String> missingKeys = new CopyOnWriteArraySet<>();
    public static final HashSet<String> missingProperties = new HashSet<>();

    public static final MapSettingsSaver cacheHandler;

    static {
        new MapReporter();
        cacheHandler = new MapSettingsSaver();
    }

    /**
     * The default is passed as a string so that a missing key parses back to the same value. Empty
     * or non-numeric values also return defaultValue.
     */
    public static int getExperimentInt(String key, final int defaultValue) {
        try {
            String value = getExperimentString(key, String.valueOf(defaultValue));
            if (!(TextUtils.isEmpty(value))) {
                return Integer.parseInt(value);
            } else return defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Works on a copy of activeExperiments so the lock is not held during the scan.
     */
    public static String fetchExperimentValue(String key) {
        Set<Experiment> set = new HashSet<>();
        Set<Experiment> activeExperiments = ExperimentManager.activeExperiments;

        synchronized(activeExperiments) {
            set.addAll(activeExperiments);
        }

        // An expired experiment that still lists the key yields no value.
        Experiment previous = null;
        Iterator<Experiment> iterator = set.iterator();
        while(iterator.hasNext()) {
            Experiment experiment = iterator.next();
            if(experiment.params.contains(key)
                    && experiment.expireTime < System.currentTimeMillis()) {
                previous = experiment;
                break;
            }
        }
        if(previous != null) return null;

        String value = LocalStore.readValue(key);
        // A miss is recorded, so later getExperimentString calls return the default without
        // searching. Only putAllEntries, updateExisting or removeEntries clear the record.
        if(value == null) missingKeys.add(key);
        return value;
    }

    public static String getExperimentString(String key, final String defaultValue) {
        String result = defaultValue;
        // This check comes before the empty-key check and the cache lookup.
        boolean noCache = missingKeys.contains(key);
        if(noCache) return result;

        if(TextUtils.isEmpty(key)) return defaultValue;

        String cacheValue = valueCache.get(key);
        if(cacheValue == null) {
            String value = fetchExperimentValue(key);
            if(value != null) {
                cacheValue = value;
                valueCache.put(key, value);
            }
        }

        if(cacheValue != null) result = cacheValue;
        // After resolving the value, every active, unexpired experiment that is not begun and
        // lists this key is marked inactive. A begin broadcast is then sent for each one, once.
        Set<Experiment> set = new HashSet<>();
        Set<Experiment> activeExperiments = ExperimentManager.activeExperiments;

        synchronized(activeExperiments) {
            set.addAll(activeExperiments);
        }

        ArrayList<Experiment> arrayList = new ArrayList<>();
        Iterator<Experiment> iterator = set.iterator();

        while(iterator.hasNext()) {
            Experiment experiment = iterator.next();
            if(experiment.active && !experiment.begun
                    && experiment.params.contains(key)
                    && experiment.expireTime >= System.currentTimeMillis()) {
                arrayList.add(experiment);
            }
        }
        Iterator<Experiment> experimentIterator = arrayList.iterator();
        while(experimentIterator.hasNext()) {
            Experiment active = experimentIterator.next();
            active.active = false;
        }

        for (Experiment experiment : arrayList) {
            Intent startIntent = new Intent("action_experiment_begin");

            startIntent.setPackage(SdkFacade.getContext().getPackageName());
            startIntent.putExtra("ext_fid", experiment.flowId);
            startIntent.putExtra("ext_lid", experiment.layerId);
            startIntent.putExtra("ext_vid", experiment.variantId);

            // A failed broadcast is ignored so the value is still returned.
            try {
                SdkFacade.getContext().sendBroadcast(startIntent);
            } catch(Throwable e) {
            }
        }
        return result;
    }

    /**
     * Only names ending in ".prop" are read. A file that failed to load returns the default until
     * reloadProperties clears its mark.
     */
    public static String getProperty(String filename, final String key, String defaultValue) {
        if(TextUtils.isEmpty(key)) return defaultValue;

        if(!StringsKt.endsWith(filename, ".prop", false)) {
            return defaultValue;
        } else if(missingProperties.contains(filename)) {
            return defaultValue;
        }

        if (TextUtils.isEmpty(filename)) return defaultValue;
        Properties props = propertyCache.get(filename);

        if(props == null) {
            final Properties properties = loadProperties(filename);
            if(properties != null) {
                propertyCache.put(filename, properties);
            }
            props = properties;
        }

        if(props != null) {
            // Counts reads per filename. The map size is therefore the number of distinct files,
            // not the number of reads.
            cacheHandler.pending.put(filename, (cacheHandler.pending.get(filename) == null) ? 1 : (Integer) cacheHandler.pending.get(filename) + 1);

            int size = cacheHandler.pending.size();

            // Removing any pending message first leaves at most one queued flush. Each read
            // restarts the delay.
            cacheHandler.removeMessages(2);
            // With 50 or more distinct files, the flush goes to the front of the queue instead of
            // waiting.
            if (size >= 50) {
                Message message = cacheHandler.obtainMessage(2);
                cacheHandler.sendMessageAtFrontOfQueue(message);
            } else {
                cacheHandler.sendEmptyMessageDelayed(2, PendingFlushHandler.FLUSH_DELAY_MS);
            }
            return props.getProperty(key, defaultValue);
        } else {
            missingProperties.add(filename);
            return defaultValue;
        }
    }

    /**
     * Unlike putAllEntries, this leaves missingKeys untouched.
     */
    public static void putEntries(List<ModuleConfig> list) {
        for (ModuleConfig config : list) {
            valueCache.put(config.moduleKey, config.moduleValue);
        }
    }

    public static void removeEntries(ArrayList<ModuleConfig> arrayList) {
        for (ModuleConfig config : arrayList) {
            valueCache.remove(config.moduleKey);
            missingKeys.remove(config.moduleKey);
        }
    }

    /**
     * Only keys already cached are overwritten. Every key still loses its missing mark, so an
     * uncached key is fetched on its next read.
     */
    public static void updateExisting(Map<String, String> map) {
        Map<String, String> snapshot = valueCache.snapshot();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (snapshot.containsKey(key)) {
                valueCache.put(key, value);
            }
            missingKeys.remove(key);
        }
    }

    /**
     * A copy in the files directory takes precedence over the asset of the same name. Any
     * exception gives null.
     */
    public static Properties loadProperties(String filename) {
        final Context context = SdkFacade.getContext();
        InputStream inputStream = null;
        try {
            File file = new File(context.getFilesDir(), filename);
            if(!file.exists()) file = null;
            inputStream = file != null ? new FileInputStream(file) : null;
            if (inputStream == null) {
                try {
                    inputStream = context.getAssets().open(filename);
                } catch (IOException e) {
                    boolean notFound = e instanceof FileNotFoundException;
                    inputStream = null;
                }
            }
            if (inputStream != null) {
                Properties properties = new Properties();
                BomDetectingInputStream bomInputStream = new BomDetectingInputStream(inputStream);
                // The BOM bytes are skipped only once, before the reader sees the stream.
                synchronized(bomInputStream) {
                    if (!bomInputStream.bomSkipped) {
                        bomInputStream.source.skip(bomInputStream.bom.bytes.length);
                        bomInputStream.bomSkipped = true;
                    }
                }

                properties.load(new InputStreamReader(bomInputStream, "utf8"));
                bomInputStream.source.close();
                return properties;
            } else return null;
        } catch (Exception e) {
            MimeTypes.closeQuietly(inputStream);
            return null;
        }
    }

    /**
     * A cached file is reloaded immediately. An uncached one only loses its missing mark and loads
     * on its next read.
     */
    public static void reloadProperties(String filename) {
        if(TextUtils.isEmpty(filename)) return;
        missingProperties.remove(filename);

        LruCache cache = propertyCache;
        Properties properties = (Properties) cache.get(filename);
        // If the reload fails, the file stays out of the cache.
        if (properties != null) {
            cache.remove(filename);
            properties = loadProperties(filename);
            if (properties != null) {
                cache.put(filename, properties);
            }
        }
    }

    public static void putAllEntries(HashMap<String, String> lst) {
        for (Map.Entry<String, String> entry : lst.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            valueCache.put(key, value);
            missingKeys.remove(key);
        }
    }

    /**
     * Removes values only. A key in missingKeys keeps returning the default.
     */
    public static void removeKeys(Set<String> set) {
        Iterator<String> iterator = set.iterator();
        while(iterator.hasNext()) {
            String key = iterator.next();
            valueCache.remove(key);
        }
    }
}
