// Stand-in for Glide's ImageHeaderParser (com.bumptech.glide:glide, served only as an AAR): the members
// com/bumptech/glide/load/ImageHeaderParserUtils calls.
package com.bumptech.glide.load;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public interface ImageHeaderParser {
  int UNKNOWN_ORIENTATION = -1;

  /**
   * Glide's ImageType also names GIF and WebP kinds; this one lacks them.
   */
  enum ImageType {
    JPEG,
    PNG_A,
    PNG,
    UNKNOWN
  }

  ImageType getType(InputStream is) throws IOException;

  ImageType getType(ByteBuffer byteBuffer) throws IOException;

  int getOrientation(InputStream is, ArrayPool byteArrayPool) throws IOException;
}
