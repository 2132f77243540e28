package org.corelab.fornax;

import android.content.Context;

/** Analytics start. (Thin entry until the analytics issue joins it to SdkInitializer.) */
public final class Fornax {
    public static final Fornax INSTANCE = new Fornax();

    private Fornax() {
    }

    public void init(Context context) {
    }
}
