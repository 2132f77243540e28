// Stand-in for Glide's RecyclableBufferedInputStream (com.bumptech.glide:glide, served only as an AAR):
// a buffered stream with mark/reset; the buffer is a plain array, not one taken from the pool.
package com.bumptech.glide.load.resource.bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class RecyclableBufferedInputStream extends BufferedInputStream {
  public RecyclableBufferedInputStream(InputStream in, ArrayPool byteArrayPool) {
    super(in, 64 * 1024);
  }
}
