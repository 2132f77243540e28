package cache;

import app.device.MountPaths;

/** Empty implementation of {@link MountPaths.Listener}.
 */
public final class DefaultListener implements MountPaths.Listener {
}
