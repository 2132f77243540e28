/*
 * Finds the highest CPU clock and formats it as a string in GHz with at most two decimals, caching
 * the result in cpuFrequency. getCpuMaxFreq first reads each core's cpuinfo_max_freq under sysfs,
 * using countCpuCores for the number of cores. If none gives a value, it falls back to scanning
 * /proc/cpuinfo with readIntAfterKey and parseLeadingInt. A failed lookup is cached as an empty
 * string.
 */
package app.device;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Pattern;

import apollo.download.MimeTypes;

public abstract class CpuInfo {
    public static String cpuFrequency = null;

    // Finds a line starting with the key and returns the first number after it.
    public static int readIntAfterKey(String key, FileInputStream fileInputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int read = fileInputStream.read(buffer);
        for (int i = 0; i < read; i++) {
            byte b = buffer[i];
            if (b == 10 || i == 0) {
                if (b == 10) {
                    i++;
                }
                for (int pos = i; pos < read; pos++) {
                    int keyPos = pos - i;
                    if (buffer[pos] != key.charAt(keyPos)) {
                        break;
                    } else if (keyPos == key.length() - 1) {
                        return parseLeadingInt(buffer, pos);
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Skips non-digit bytes until the end of the line, then parses the run of digits. For example,
     * starting at ':' in ": 1800\n", it skips ": " and returns 1800. Returns -1 if the line ends
     * before any digit.
     */
    public static int parseLeadingInt(byte[] buffer, int i) {
        while (i < buffer.length && buffer[i] != 10) {
            if (!Character.isDigit(buffer[i])) {
                i++;
            } else {
                int end = i + 1;
                while (end < buffer.length && Character.isDigit(buffer[end])) {
                    end++;
                }
                // The hibyte form of the String constructor, with hibyte 0, turns each byte into
                // the char of the same value.
                return Integer.parseInt(new String(buffer, 0, i, end - i));
            }
        }
        return -1;
    }

    /**
     * Worked example: a sysfs value of 1804800 becomes 1.8048, which the two-digit format renders
     * as "1.8". If every source fails, maxFreq stays -1 and the cached result is "".
     */
    public static String getCpuMaxFreq() {
        String formatted;
        String cached = cpuFrequency;
        if (cached != null) {
            return cached;
        }
        int countCpuCores = countCpuCores();
        float maxFreq = -1.0f;
        for (int i = 0; i < countCpuCores; i++) {
            File file = new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
            if (file.exists()) {
                FileInputStream fileInputStream = null;
                try {
                    byte[] bArr = new byte[128];
                    fileInputStream = new FileInputStream(file);
                    fileInputStream.read(bArr);
                    int i2 = 0;
                    while (true) {
                        // Collects only the leading ASCII digits. The trailing newline in the file
                        // ends the number.
                        if (((bArr[i2] < 48 || bArr[i2] > 57) || i2 >= 128)) {
                            break;
                        }
                        i2++;
                    }
                    // A file with no leading digits makes parseFloat throw. The catch below then
                    // skips just that core.
                    float parseFloat = Float.parseFloat(new String(bArr, 0, i2));
                    float freq = parseFloat / 1000000.0f;
                    if (freq > maxFreq) {
                        maxFreq = freq;
                    }
                    MimeTypes.closeQuietly(fileInputStream);
                } catch (Exception e) {
                    MimeTypes.closeQuietly(fileInputStream);
                } catch (Throwable th) {
                    MimeTypes.closeQuietly(fileInputStream);
                    throw th;
                }
            }
        }
        if (maxFreq == -1.0f) {
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream("/proc/cpuinfo");
                // The fallback value is divided by 1000, not by 1,000,000 as for sysfs. A -1 "not
                // found" result becomes -0.001, which is negative and formats as "".
                maxFreq = ((float) readIntAfterKey("", fileInputStream)) / 1000.0f;
                MimeTypes.closeQuietly(fileInputStream);
            } catch (Exception e) {
                MimeTypes.closeQuietly(fileInputStream);
                NumberFormat instance = NumberFormat.getNumberInstance(Locale.US);
                instance.setMaximumFractionDigits(2);
                // If reading /proc/cpuinfo throws, maxFreq is still -1 here, so "" is cached and
                // returned.
                cpuFrequency = maxFreq < 0.0f ? "" : instance.format(maxFreq);
                return cpuFrequency;
            } catch (Throwable th2) {
                MimeTypes.closeQuietly(fileInputStream);
                throw th2;
            }
        }
        NumberFormat instance2 = NumberFormat.getNumberInstance(Locale.US);
        instance2.setMaximumFractionDigits(2);
        if (maxFreq < 0.0f) {
            formatted = "";
        } else {
            formatted = instance2.format(maxFreq);
        }
        cpuFrequency = formatted;
        return cpuFrequency;
    }

    /**
     * listFiles returns null when the directory cannot be listed, and the resulting
     * NullPointerException falls back to the runtime's processor count.
     */
    public static final int countCpuCores() {
        try {
            return new File("/sys/devices/system/cpu/").listFiles(new CpuDirFilter()).length;
        } catch (Exception e) {
            return Runtime.getRuntime().availableProcessors();
        }
    }

    public static class CpuDirFilter implements FileFilter {
        public CpuDirFilter() {
        }

        @Override
        public boolean accept(File file) {
            // Matches only names like cpu0 or cpu12, which leaves out sibling entries such as
            // cpufreq or cpuidle.
            return Pattern.matches("cpu[0-9]+", file.getName());
        }
    }
}
