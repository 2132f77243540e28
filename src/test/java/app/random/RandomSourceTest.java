package app.random;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RandomSourceTest {
  @Test
  public void defaultSourceDrawsBoundedIntsLikeKotlinRandom() {
    for (int i = 0; i < 100; i++) {
      int value = RandomSource.defaultSource.nextInt(7);
      assertTrue(value >= 0 && value < 7);
    }
    // Like kotlin.random.Random.Default, a bound that is not positive is refused.
    assertThrows(IllegalArgumentException.class, () -> kotlin.random.Random.Default.nextInt(0));
    assertThrows(IllegalArgumentException.class, () -> RandomSource.defaultSource.nextInt(0));
  }

  @Test
  public void providerKeepsOneRandomPerThread() throws InterruptedException {
    RandomProvider provider = new RandomProvider();
    Random mine = provider.getImpl();
    AtomicReference<Random> other = new AtomicReference<>();
    Thread thread = new Thread(() -> other.set(provider.getImpl()));
    thread.start();
    thread.join(5000);

    assertSame(mine, provider.getImpl());
    assertNotSame(mine, other.get());
    int value = provider.nextInt(5);
    assertTrue(value >= 0 && value < 5);
  }
}
