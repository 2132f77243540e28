/*
 * Receives CallMetrics records; HttpFetcher.registerTrace adds listeners.
 */
package app.net2;

public interface MetricsListener {
  void onMetrics(CallMetrics metrics);
}
