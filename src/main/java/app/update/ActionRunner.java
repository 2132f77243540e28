/*
 * Implementations get the context to run in together with the offer's config.
 */
package app.update;

import android.content.Context;

import app.config.ActionConfig;

/** Something shown or done for an offer. */
public interface ActionRunner {
    void run(Context context, ActionConfig extra);
}
