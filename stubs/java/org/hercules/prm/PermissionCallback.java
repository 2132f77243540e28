// Stand-in for the runtime-permission library's callback (org.hercules.prm; not served).
package org.hercules.prm;

public interface PermissionCallback {
    void onGranted(String[] granted);

    void onDenied(String[] denied);
}
