/*
 * Holds any Context unchanged and returns it; LoginFactory uses it for login type 11.
 */
package login;

import android.content.Context;

public class ApplicationContext implements ContextProvider {

    public Context context;

    public ApplicationContext(Context context) {
        this.context = context;
    }

    @Override
    public Context getContext() {
        return context;
    }
}
