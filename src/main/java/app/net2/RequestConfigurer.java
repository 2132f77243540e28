package app.net2;

import md.z_2;

/**
 * Runs on a per-request client builder after the metrics listener and DNS are set.
 */
public interface RequestConfigurer {
  void configure(z_2.a_2 builder);
}
