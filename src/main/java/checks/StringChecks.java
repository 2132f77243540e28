package checks;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

public final class StringChecks {
    private StringChecks() {
    }

    /** A usable file name: not empty, no path separator, not "." or "..". */
    public static boolean isValid(String name) {
        return !TextUtils.isEmpty(name) && name.indexOf('/') < 0 && !".".equals(name) && !"..".equals(name);
    }

    /** A valid name that stays inside the context's files directory. */
    public static boolean isValidIn(String name, Context context) {
        if (!isValid(name)) {
            return false;
        }
        try {
            File dir = context.getFilesDir();
            return new File(dir, name).getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        } catch (Exception e) {
            return false;
        }
    }
}
