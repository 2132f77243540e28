/*
 * Stores one MountPaths.Listener in a volatile field that all threads see. getListener gives null
 * until setListener runs.
 */
package app.device;

/** Holds the MountPaths listener set at config start. */
public final class JSONMerge {
    private static volatile MountPaths.Listener listener;

    private JSONMerge() {
    }

    public static void setListener(MountPaths.Listener l) {
        listener = l;
    }

    public static MountPaths.Listener getListener() {
        return listener;
    }
}
