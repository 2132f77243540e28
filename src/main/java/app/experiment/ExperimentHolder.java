/*
 * Wraps one FileRecord; scheduleDownload pairs it with each new FileDownloader.
 */
package app.experiment;

public final class ExperimentHolder {
  public final FileRecord record;

  public ExperimentHolder(FileRecord record) {
    this.record = record;
  }
}
