/*
 * Checked exception whose message names an HTTP error status.
 */
package app.net2;

public class ErrorStatusException extends Exception {
  public ErrorStatusException(String msg) {
    super(msg);
  }
}
