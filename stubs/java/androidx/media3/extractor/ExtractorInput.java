// Stand-in for media3's ExtractorInput (androidx.media3:media3-extractor, served only as an AAR): the
// member SingleSampleExtractor.sniff calls.
package androidx.media3.extractor;

import java.io.IOException;

/**
 * Only peekFully; media3's interface also reads, skips and reports positions.
 */
public interface ExtractorInput {
  /** Copies the next length bytes to target without consuming them; EOFException when fewer remain. */
  void peekFully(byte[] target, int offset, int length) throws IOException;
}
