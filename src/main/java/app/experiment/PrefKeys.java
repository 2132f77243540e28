/*
 * Holds two string constants; the private constructor keeps the class from being instantiated.
 */
package app.experiment;

/** FU URLs used when neither the ConfigSource nor the experiment values give one. */
public final class PrefKeys {
    public static final String TAG_ENABLED = "";
    public static final String TAG_DEFAULT = "";

    private PrefKeys() {
    }
}
