package app.pool;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObjectPoolTest {
  @Test
  public void poolsLikeSimplePool() {
    ObjectPool pool = new ObjectPool(2);
    Object a = new Object();
    Object b = new Object();

    assertNull(pool.acquire());
    assertTrue(pool.release(a));
    assertThrows(IllegalStateException.class, () -> pool.release(a));
    assertTrue(pool.release(b));
    assertFalse(pool.release(new Object()));
    assertSame(b, pool.acquire());
    assertSame(a, pool.acquire());
    assertNull(pool.acquire());
    assertThrows(IllegalArgumentException.class, () -> new ObjectPool(0));
  }
}
