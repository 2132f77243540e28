// Stand-in for Glide's DefaultImageHeaderParser (com.bumptech.glide:glide, served only as an AAR), the
// parser Glide registers first: tells JPEG, PNG and PNG with alpha apart and reads a JPEG's EXIF
// orientation (UNKNOWN_ORIENTATION when there is none).
package com.bumptech.glide.load.resource.bitmap;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class DefaultImageHeaderParser implements ImageHeaderParser {
  @Override
  public ImageType getType(InputStream is) throws IOException {
    DataInputStream in = new DataInputStream(is);
    try {
      // A GIF or WebP file comes out UNKNOWN in this stub, while Glide's parser reports it as GIF
      // or as one of its WebP types.
      int first = in.readUnsignedShort();
      if (first == 0xFFD8) {
        return ImageType.JPEG;
      }
      if (first != 0x8950 || in.readUnsignedShort() != 0x4E47) {
        return ImageType.UNKNOWN;
      }
      // Rest of the signature, IHDR length and type, width, height, bit depth; then the colour type.
      in.skipNBytes(21);
      return in.readUnsignedByte() >= 3 ? ImageType.PNG_A : ImageType.PNG;
    } catch (EOFException e) {
      return ImageType.UNKNOWN;
    }
  }

  @Override
  public ImageType getType(final ByteBuffer byteBuffer) throws IOException {
    return getType(new InputStream() {
      @Override
      public int read() {
        return byteBuffer.hasRemaining() ? byteBuffer.get() & 0xFF : -1;
      }
    });
  }

  @Override
  public int getOrientation(InputStream is, ArrayPool byteArrayPool) throws IOException {
    DataInputStream in = new DataInputStream(is);
    try {
      if (in.readUnsignedShort() != 0xFFD8) {
        return UNKNOWN_ORIENTATION;
      }
      while (true) {
        int marker = in.readUnsignedShort();
        if ((marker & 0xFF00) != 0xFF00 || marker == 0xFFDA || marker == 0xFFD9) {
          return UNKNOWN_ORIENTATION;
        }
        // The segment array is allocated fresh here and byteArrayPool is ignored, while Glide
        // takes this buffer from the pool.
        byte[] segment = new byte[in.readUnsignedShort() - 2];
        in.readFully(segment);
        if (marker == 0xFFE1) {
          return exifOrientation(ByteBuffer.wrap(segment));
        }
      }
    } catch (EOFException | IndexOutOfBoundsException | NegativeArraySizeException e) {
      return UNKNOWN_ORIENTATION;
    }
  }

  private static int exifOrientation(ByteBuffer b) {
    if (b.remaining() < 14 || b.getInt() != 0x45786966 || b.getShort() != 0) {
      return UNKNOWN_ORIENTATION;
    }
    int tiff = b.position();
    b.order(b.getShort() == 0x4949 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
    b.getShort();
    int ifd = tiff + b.getInt();
    int count = b.getShort(ifd) & 0xFFFF;
    for (int i = 0; i < count; i++) {
      int entry = ifd + 2 + i * 12;
      if (b.getShort(entry) == 0x0112) {
        return b.getShort(entry + 8) & 0xFFFF;
      }
    }
    return UNKNOWN_ORIENTATION;
  }
}
