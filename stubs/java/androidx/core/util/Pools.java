// Stand-in for androidx.core's Pools (served only as an AAR): the Pool interface app/pool/ObjectPool
// implements.
package androidx.core.util;

/**
 * Only the Pool interface; androidx also provides SimplePool and SynchronizedPool.
 */
public final class Pools {
  private Pools() {
  }

  public interface Pool<T> {
    T acquire();

    boolean release(T instance);
  }
}
