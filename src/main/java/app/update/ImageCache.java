/*
 * Loading reports back through a callback, with either a bitmap or an error message; clear drops
 * what has been kept for the given context.
 */
package app.update;

import android.content.Context;
import android.graphics.Bitmap;

/** Loads the offer's images by address and keeps them. */
public abstract class ImageCache {

    public interface LoadCallback {
        void onLoaded(Bitmap bitmap);

        void onError(String message);
    }

    public abstract void load(Context context, String url, LoadCallback callback);

    public abstract void clear(Context context);
}
