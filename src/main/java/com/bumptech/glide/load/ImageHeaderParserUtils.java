package com.bumptech.glide.load;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

/** Internal utility class for interacting with the list of {@link ImageHeaderParser}. */
public abstract class ImageHeaderParserUtils {

  /**
   * Returns the first orientation other than -1, trying parsers in list order. A null stream, or
   * no parser matching, gives -1.
   */
  public static int getOrientation(
      List<ImageHeaderParser> parsers, InputStream is, ArrayPool byteArrayPool)
      throws IOException {
    if (is == null) {
      return ImageHeaderParser.UNKNOWN_ORIENTATION;
    }

    // The wrapper supplies the mark and reset support that resetting between parsers relies on.
    if (!is.markSupported()) {
      is = new RecyclableBufferedInputStream(is, byteArrayPool);
    }

    // Mark far enough ahead (5 MB) that each parser can read its header and the stream
    // can still be reset for the next one.
    is.mark(5242880);

    int size = parsers.size();
    for (int i = 0; i < size; i++) {
      final ImageHeaderParser parser = parsers.get(i);
      int result;
      try {
        // An exception from a parser propagates after the reset, and later parsers are not tried.
        result = parser.getOrientation(is, byteArrayPool);
      } finally {
        // Need to reset the stream since the parser is likely to have read from it.
        is.reset();
      }
      if (result != ImageHeaderParser.UNKNOWN_ORIENTATION) {
        return result;
      }
    }

    return ImageHeaderParser.UNKNOWN_ORIENTATION;
  }

  /**
   * Same scheme as getOrientation, returning the first type other than UNKNOWN.
   */
  public static ImageType getType(
      List<ImageHeaderParser> parsers, InputStream is, ArrayPool byteArrayPool)
      throws IOException {
    if (is == null) {
      return ImageType.UNKNOWN;
    }

    if (!is.markSupported()) {
      is = new RecyclableBufferedInputStream(is, byteArrayPool);
    }

    // Mark far enough ahead (5 MB) that each parser can read its header and the stream
    // can still be reset for the next one.
    is.mark(5242880);
    int size = parsers.size();
    for (int i = 0; i < size; i++) {
      final ImageHeaderParser parser = parsers.get(i);
      ImageType type;
      try {
        type = parser.getType(is);
      } finally {
        is.reset();
      }
      if (type != ImageType.UNKNOWN) {
        return type;
      }
    }

    return ImageType.UNKNOWN;
  }

  /**
   * No buffer position is saved or restored between parsers. A null buffer gives UNKNOWN.
   */
  public static ImageType getType(
      List<ImageHeaderParser> parsers, ByteBuffer buffer) throws IOException {
    if (buffer == null) {
      return ImageType.UNKNOWN;
    }

    int size = parsers.size();
    for (int i = 0; i < size; i++) {
      final ImageHeaderParser parser = parsers.get(i);
      final ImageType type = parser.getType(buffer);
      if (type != ImageType.UNKNOWN) {
        return type;
      }
    }

    return ImageType.UNKNOWN;
  }
}
