/*
 * Pairs a record with a sibling temp file named fileName.<epoch millis>, fixed at construction.
 */
package app.experiment;

import java.io.File;

public final class ExperimentTempFile {
  public final FileRecord record;
  public final File tempFile;

  public ExperimentTempFile(FileRecord record) {
    this.record = record;
    this.tempFile =
        new File(record.getFile().getParentFile(),
            record.getFileName() + "." + System.currentTimeMillis());
  }
}
