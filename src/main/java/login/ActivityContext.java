/*
 * Supplies an Activity as the provider's context; the constructor cast fails with
 * ClassCastException for any other Context.
 */
package login;

import android.app.Activity;
import android.content.Context;

public class ActivityContext implements ContextProvider {

    public Activity activity;

    public ActivityContext(Context context) {
        this.activity = (Activity) context;
    }

    @Override
    public Context getContext() {
        return activity;
    }
}
