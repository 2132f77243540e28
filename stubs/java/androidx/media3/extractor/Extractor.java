// Stand-in for media3's Extractor (androidx.media3:media3-extractor, served only as an AAR): the members
// app/image/extractor/PngExtractorAdapter implements.
package androidx.media3.extractor;

import java.io.IOException;

public interface Extractor {
  /**
   * Only this result code; media3 also defines RESULT_CONTINUE and RESULT_SEEK.
   */
  int RESULT_END_OF_INPUT = -1;

  void init(ExtractorOutput output);

  void seek(long position, long timeUs);

  boolean sniff(ExtractorInput input) throws IOException;

  int read(ExtractorInput input, PositionHolder seekPosition) throws IOException;

  void release();
}
