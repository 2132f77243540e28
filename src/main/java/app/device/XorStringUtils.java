/*
 * XORs every char with the key's low 16 bits; applying the same key a second time restores the
 * input, and null or empty input gives "".
 */
package app.device;

import android.text.TextUtils;

public abstract class XorStringUtils {

    public static String xorWithKey(String input, int key) {
        if (TextUtils.isEmpty(input)) {
            return "";
        }
        char[] chars = input.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
