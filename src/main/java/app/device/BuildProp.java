package app.device;

import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Holds the properties parsed from the system build.prop file, with a getprop lookup taking
 * priority.
 */
public class BuildProp {
    public static BuildProp instance;
    public final Properties props = new Properties();

    /**
     * If the file cannot be read, props stays empty and single-argument lookups return null.
     */
    public BuildProp() {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
            this.props.load(fileInputStream);
        } catch (Exception e) {
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e2) {
                }
            }
        }
    }

    /**
     * Lazily creates one shared instance, so the file is read only once.
     */
    public static BuildProp getInstance() {
        if (instance == null) {
            synchronized (BuildProp.class) {
                if (instance == null) {
                    instance = new BuildProp();
                }
            }
        }
        return instance;
    }

    public String getProperty(String key) {
        return this.props.getProperty(key);
    }

    /**
     * A non-empty getprop value wins. Otherwise the build.prop value is used, and failing that the
     * given default.
     */
    public String getProperty(String key, String defaultValue) {
        String systemProperty = getSystemProperty(key);
        return TextUtils.isEmpty(systemProperty) ? this.props.getProperty(key, defaultValue) : systemProperty;
    }

    /**
     * Starts a "getprop <key>" process on every call and returns only its first output line.
     * Returns null if the process or the read fails.
     */
    public static String getSystemProperty(String str) {
        BufferedReader bufferedReader = null;
        String readLine = null;
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"getprop", str});
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            readLine = bufferedReader.readLine();
        } catch (Exception e) {
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e2) {
                }
            }
        }
        return readLine;
    }
}
