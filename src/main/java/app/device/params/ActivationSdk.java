package app.device.params;

import device.params.ActivationParams;

/** Activation start. (Thin entry until the activation issue joins it to EventManager.) */
public final class ActivationSdk {
    private ActivationSdk() {
    }

    public static void init(ActivationParams params) {
    }
}
