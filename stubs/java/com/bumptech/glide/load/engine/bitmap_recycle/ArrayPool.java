// Stand-in for Glide's ArrayPool (com.bumptech.glide:glide, served only as an AAR): only handed on, no
// member is called.
package com.bumptech.glide.load.engine.bitmap_recycle;

public interface ArrayPool {
}
