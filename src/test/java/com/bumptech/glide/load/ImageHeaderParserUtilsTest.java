/*
 * Checks that ImageHeaderParserUtils, given a list holding only DefaultImageHeaderParser, reads
 * image type and EXIF orientation from file streams and from a ByteBuffer. The test writes a tiny
 * PNG and a JPEG into a temporary folder and splices an orientation tag into the JPEG with
 * withExifOrientation. It then opens a new stream for every query, so each query starts reading at
 * byte 0.
 */
package com.bumptech.glide.load;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.junit.rules.TemporaryFolder;

@RunWith(RobolectricTestRunner.class)
public class ImageHeaderParserUtilsTest {
  /**
   * TemporaryFolder creates the files for each test and deletes them afterwards.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final List<ImageHeaderParser> parsers = List.of(new DefaultImageHeaderParser());
  private final ArrayPool pool = new ArrayPool() {};

  @Test
  public void readsTypeAndOrientationOfPngAndJpeg() throws IOException {
    File png = tmp.newFile("a.png");
    Files.write(png.toPath(), encode("png", BufferedImage.TYPE_INT_ARGB));
    File jpeg = tmp.newFile("b.jpg");
    byte[] jpegBytes = withExifOrientation(encode("jpg", BufferedImage.TYPE_INT_RGB), 6);
    Files.write(jpeg.toPath(), jpegBytes);

    // File streams have no mark support, so the helper wraps them for the reset between parsers.
    try (InputStream in = new FileInputStream(png)) {
      assertEquals(ImageType.PNG_A, ImageHeaderParserUtils.getType(parsers, in, pool));
    }
    try (InputStream in = new FileInputStream(png)) {
      // The test expects -1 for the PNG, which carries no EXIF orientation.
      assertEquals(-1, ImageHeaderParserUtils.getOrientation(parsers, in, pool));
    }
    try (InputStream in = new FileInputStream(jpeg)) {
      assertEquals(ImageType.JPEG, ImageHeaderParserUtils.getType(parsers, in, pool));
    }
    try (InputStream in = new FileInputStream(jpeg)) {
      assertEquals(6, ImageHeaderParserUtils.getOrientation(parsers, in, pool));
    }
    // The ByteBuffer overload takes no pool; it reads the same spliced bytes that went into the
    // JPEG file.
    assertEquals(ImageType.JPEG, ImageHeaderParserUtils.getType(parsers, ByteBuffer.wrap(jpegBytes)));
  }

  private static byte[] encode(String format, int imageType) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A 4 by 3 image is enough for a valid header. The PNG gets ARGB so the parser reports PNG_A,
    // and the JPEG gets RGB because JPEG has no alpha channel.
    ImageIO.write(new BufferedImage(4, 3, imageType), format, out);
    return out.toByteArray();
  }

  /** Puts an APP1 EXIF segment holding one orientation tag after the JFIF APP0 segment. */
  private static byte[] withExifOrientation(byte[] jpeg, int orientation) {
    // 36 bytes: marker 2, length 2, the Exif identifier 6, TIFF header 8, and a one-entry IFD of
    // 18 (count 2, entry 12, next-IFD offset 4).
    ByteBuffer app1 = ByteBuffer.allocate(36);
    // The length field counts itself and everything after the marker: 36 - 2 = 34.
    app1.putShort((short) 0xFFE1).putShort((short) 34).put("Exif\0\0".getBytes());
    // Big-endian "MM" matches ByteBuffer's default order; 42 is the TIFF magic number, and offset
    // 8 places the IFD right after the 8-byte TIFF header.
    app1.put("MM".getBytes()).putShort((short) 42).putInt(8);
    // One entry: tag 0x0112 (Orientation), type 3 (SHORT), count 1, and the value as a short
    // padded to four bytes. The zero next-IFD offset then ends the chain.
    app1.putShort((short) 1).putShort((short) 0x0112).putShort((short) 3).putInt(1)
        .putShort((short) orientation).putShort((short) 0).putInt(0);
    // Bytes 0-1 are SOI and 2-3 the APP0 marker, and bytes 4-5 hold APP0's length, which includes
    // those two bytes. APP0 therefore ends at 4 + length, e.g. 4 + 16 = 20, and APP1 is inserted
    // there.
    int at = 4 + (((jpeg[4] & 0xFF) << 8) | (jpeg[5] & 0xFF));
    return ByteBuffer.allocate(jpeg.length + 36)
        .put(jpeg, 0, at).put(app1.array()).put(jpeg, at, jpeg.length - at).array();
  }
}
