/*
 * Wraps a Media3 single-sample extractor set up for PNG and forwards init, seek, sniff and read to
 * it, so a whole PNG file is exposed as one sample. Release is not forwarded.
 */
package app.image.extractor;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SingleSampleExtractor;

import java.io.IOException;

/**
 * Extractor for PNG images that delegates all work to an inner extractor.
 */
public final class PngExtractorAdapter implements Extractor {

  public final SingleSampleExtractor extractor;

  public PngExtractorAdapter() {
    // sniff matches the first 2 input bytes against 35152; on a match the file is emitted as a
    // single sample with MIME type image/png.
    extractor = new SingleSampleExtractor(35152 /* 0x8950: start of the PNG signature */, 2, "image/png");
  }

  @Override
  public void init(ExtractorOutput output) {
    extractor.init(output);
  }

  @Override
  public void seek(long position, long timeUs) {
    extractor.seek(position, timeUs);
  }

  @Override
  public boolean sniff(ExtractorInput input) throws IOException {
    return extractor.sniff(input);
  }

  @Override
  public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
    return extractor.read(input, seekPosition);
  }

  @Override
  public void release() {
    // do nothing.
  }
}
