// Stand-in for androidx.core's FileProvider.getUriForFile (androidx.core is served only as an AAR):
// a content:// Uri of the file under the given authority, without the provider's path config.
package provider;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public final class FileProviderUtils {
    private FileProviderUtils() {
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        // This never throws, unlike androidx, which throws for a file outside its configured
        // paths.
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath("root" + Uri.encode(file.getAbsolutePath(), "/")).build();
    }
}
