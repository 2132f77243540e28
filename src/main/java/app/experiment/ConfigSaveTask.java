/*
 * Saves an experiment file's Properties to disk as a background Runnable. run writes them to a
 * temp file, reports the write outcome as a stats event, then renames the temp file over the
 * record's target file. setState moves the task through its state codes and persists the
 * FileRecord via LocalStore only for 64 (saved, with its absolute path recorded) or 128 (failed).
 * A successful save also broadcasts the file name through CloudManager and sends a second event
 * timed from the record's timestamp.
 */
package app.experiment;

import android.os.Bundle;
import android.os.SystemClock;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.atomic.AtomicInteger;

import cache.CloudManager;
import apollo.download.MimeTypes;

public final class ConfigSaveTask implements Runnable, Comparable<ConfigSaveTask> {

    /**
     * Current state code: it starts at 1, becomes 2 when run begins, then ends at 64 or 128.
     */
    public final AtomicInteger state;

    public final ExperimentFile file;

    public ConfigSaveTask(ExperimentFile file) {
        this.file = file;
        this.state = new AtomicInteger(1);
    }

    /**
     * A code equal to the current one is ignored, so repeating 64 or 128 does not save the record
     * twice; any other code only changes the in-memory state.
     */
    public final void setState(int stateCode) {
        if (stateCode != state.get()) {
            state.set(stateCode);
            switch (stateCode) {
                case 128:
                    // writing failed
                    FileRecord source = file.source;
                    source.status = stateCode;
                    LocalStore.saveFile(source);
                    break;
                case 64:
                    // saved to the final location
                    file.source.status = stateCode;
                    file.source.fileFullName = file.source.getFile().getAbsolutePath();
                    LocalStore.saveFile(file.source);
                    break;
                default:
                    break;
            }
        }
    }

    /** Queued saves run in arrival order (the pool's queue orders its tasks). */
    @Override
    public final int compareTo(ConfigSaveTask other) {
        return 0;
    }

    @Override
    public final void run() {
        long startTime = SystemClock.elapsedRealtime();
        boolean saved = false;
        File tempFile = file.tempFile;
        String dataName = file.source.fileName;
        String md5 = file.source.md5;
        // The check made after storing compares against this 2, so a state change by another
        // caller during the write makes it count as not saved.
        setState(2);
        // An old temp file is removed; otherwise its parent directories are created so FileWriter
        // can open the path.
        if (tempFile.exists()) {
            tempFile.delete();
        } else {
            File parent = tempFile.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
        }
        // With no properties nothing is written, no event is sent and the state stays at 2.
        if(file.properties == null) {
            return;
        }
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(tempFile);
            file.properties.store(fileWriter, "保存文件"+file.source.fileName);
            // The write counts only if the state is still 2, meaning no setState(128) or other
            // change happened while storing.
            saved = this.state.get() == 2;
        } catch (Exception e) {
            setState(128);
        } finally {
            MimeTypes.closeQuietly(fileWriter);
        }
        // The elapsed time covers the delete, directory creation and write, measured on the
        // monotonic clock.
        long duration = SystemClock.elapsedRealtime() - startTime;
        {
            Bundle bundle = new Bundle();
            bundle.putString("action_s", "FW");
            bundle.putString("name_s", dataName);
            // number_l is 1 for a successful write and 0 otherwise, e.g. an exception during store
            // sends 0.
            bundle.putInt("number_l", saved ? 1 : 0);
            bundle.putString("id_s", md5);
            bundle.putLong("duration_l", duration);
            StatsReporter.sendEvent(bundle, true);
        }
        if (saved) {
            // replace the stored file with the freshly written temp file
            File target = file.source.getFile();
            if (target.exists()) {
                target.delete();
            }
            // A failed rename marks the record failed, not saved.
            saved = tempFile.renameTo(target);
            setState(saved ? 64 : 128);
        }
        if (saved) {
            CloudManager.broadcastString(file.source.fileName);
            {
                // The difference only makes sense if the record's timestamp was also taken from
                // SystemClock.elapsedRealtime().
                long duration1 = SystemClock.elapsedRealtime() - file.source.timestamp;
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("action_s", "FN");
                    bundle.putString("name_s", dataName);
                    bundle.putInt("number_l", 1);
                    bundle.putString("id_s", md5);
                    bundle.putLong("duration_l", duration1);
                    StatsReporter.sendEvent(bundle, true);
                }
            }
        }
        // This runs on every path past the null check; after a successful rename the temp path no
        // longer exists, so it only clears leftovers from a failed write or rename.
        tempFile.delete();
    }
}
