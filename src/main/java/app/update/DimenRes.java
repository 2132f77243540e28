package app.update;

/** Numbers of the upgrade SDK; resource1 is its version. */
public abstract class DimenRes {
    public static int resource1 = 1;
}
