package app.net2;

import java.io.IOException;

/**
 * Thrown when a call is cancelled.
 */
public class CallCancelledException extends IOException {
  /**
   * An IOException subtype, so it passes through IOException handlers. RetryingCallback never
   * retries it.
   */
  public CallCancelledException() {
    super();
  }
}
