/*
 * Receives a failure with its Context, a numeric code and a message.
 */
package login;

import android.content.Context;

public interface FailureListener {

    void onFailure(Context ctx, int what, String msg1);

}
