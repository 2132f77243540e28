package app.experiment;

import java.io.File;
import java.util.Properties;

public final class ExperimentFile {
    public final FileRecord source;

    public final Properties properties;

    /**
     * The temp file sits beside the source file, suffixed with the current millis. Two instances
     * created for one source in the same millisecond share a path.
     */
    public final File tempFile;

    public ExperimentFile(FileRecord source, Properties properties) {
        this.source = source;
        this.properties = properties;
        tempFile = new File(
                source.getFile().getParentFile(), source.getFileName() + "." + System.currentTimeMillis());

    }
}
