package app.image.extractor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.extractor.ExtractorInput;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PngExtractorAdapterTest {
  @Test
  public void sniffsPngSignatureAndRejectsOtherData() throws IOException {
    PngExtractorAdapter adapter = new PngExtractorAdapter();

    assertTrue(adapter.sniff(input(0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n')));
    assertFalse(adapter.sniff(input(0xFF, 0xD8, 0xFF, 0xE0)));
    assertFalse(adapter.sniff(input('G', 'I', 'F', '8')));
  }

  private static ExtractorInput input(int... bytes) {
    byte[] data = new byte[bytes.length];
    for (int i = 0; i < bytes.length; i++) {
      data[i] = (byte) bytes[i];
    }
    return (target, offset, length) -> System.arraycopy(data, 0, target, offset, length);
  }
}
