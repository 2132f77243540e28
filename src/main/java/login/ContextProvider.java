/*
 * Supplies the Context a login handler works with.
 */
package login;

import android.content.Context;

public interface ContextProvider {
    Context getContext();
}
