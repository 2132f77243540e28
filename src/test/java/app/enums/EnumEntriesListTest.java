package app.enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.enums.EnumEntriesKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnumEntriesListTest {
  @Test
  public void behavesLikeKotlinEnumEntries() {
    List<?> kotlinEntries = EnumEntriesKt.enumEntries(TimeUnit.values());
    List<?> entries = EnumEntriesFactory.enumEntriesOf(TimeUnit.values());

    assertEquals(kotlinEntries, entries);
    assertEquals(kotlinEntries.size(), entries.size());
    assertEquals(kotlinEntries.indexOf(TimeUnit.SECONDS), entries.indexOf(TimeUnit.SECONDS));
    assertEquals(kotlinEntries.lastIndexOf(TimeUnit.DAYS), entries.lastIndexOf(TimeUnit.DAYS));
    assertTrue(entries.contains(TimeUnit.MINUTES));
    // A constant of another enum with an ordinal in range is no member.
    assertFalse(entries.contains(Thread.State.NEW));
    assertEquals(-1, entries.indexOf(Thread.State.NEW));
    assertEquals(kotlinEntries.contains("SECONDS"), entries.contains("SECONDS"));
    assertThrows(IndexOutOfBoundsException.class, () -> entries.get(entries.size()));
  }
}
