package app.image.extractor;

import c3.i0_2;
import c3.l0_2;
import c3.p_2;
import c3.q_2;
import c3.r_2;

import java.io.IOException;

/**
 * Extractor for PNG images that delegates all work to an inner extractor.
 */
public final class PngExtractorAdapter implements p_2 {

  public final l0_2 extractor;

  public PngExtractorAdapter() {
    // All four interface calls forward unchanged to this single inner instance, so the arguments
    // given here decide how the whole adapter behaves.
    extractor = new l0_2(35152 /* 0x8950: start of the PNG signature */, 2, "image/png");
  }

  @Override
  public void b(r_2 output) {
    extractor.b(output);
  }

  @Override
  public void c(long position, long timeUs) {
    extractor.c(position, timeUs);
  }

  @Override
  public boolean d(q_2 input) throws IOException {
    return extractor.d(input);
  }

  @Override
  public int h(q_2 input, i0_2 seekPosition) throws IOException {
    return extractor.h(input, seekPosition);
  }

  /**
   * The inner extractor is never released by this adapter.
   */
  @Override
  public void release() {
    // do nothing.
  }
}
