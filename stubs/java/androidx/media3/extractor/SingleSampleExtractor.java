// Stand-in for media3's SingleSampleExtractor (androidx.media3:media3-extractor, served only as an AAR):
// sniff compares the file's leading bytes with the signature it was made with; the sample itself is
// not handed on (ExtractorOutput has no members here), so read reports the end of the input.
package androidx.media3.extractor;

import java.io.IOException;

public final class SingleSampleExtractor implements Extractor {
  private final int fileSignature;
  private final int fileSignatureLength;

  /**
   * sampleMimeType is ignored; media3 uses it for the format of its single track.
   */
  public SingleSampleExtractor(int fileSignature, int fileSignatureLength, String sampleMimeType) {
    this.fileSignature = fileSignature;
    this.fileSignatureLength = fileSignatureLength;
  }

  /**
   * Empty here; media3 creates the track and a seek map on the output.
   */
  @Override
  public void init(ExtractorOutput output) {
  }

  @Override
  public void seek(long position, long timeUs) {
  }

  @Override
  public boolean sniff(ExtractorInput input) throws IOException {
    byte[] scratch = new byte[fileSignatureLength];
    input.peekFully(scratch, 0, fileSignatureLength);
    int signature = 0;
    for (byte b : scratch) {
      signature = (signature << 8) | (b & 0xFF);
    }
    return signature == fileSignature;
  }

  @Override
  public int read(ExtractorInput input, PositionHolder seekPosition) {
    return RESULT_END_OF_INPUT;
  }

  @Override
  public void release() {
  }
}
