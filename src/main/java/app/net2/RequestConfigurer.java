/*
 * Lets a caller adjust each per-fetcher OkHttp client builder before building.
 */
package app.net2;

import okhttp3.OkHttpClient;

public interface RequestConfigurer {
  void configure(OkHttpClient.Builder builder);
}
