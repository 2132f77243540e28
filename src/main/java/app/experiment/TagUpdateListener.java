/*
 * Reports a fetch outcome: each callback broadcasts a result through the owner's context and sends
 * a stats event with source 1. Success forwards the fetched result and counts 1 only when its body
 * is Boolean TRUE; failure broadcasts a FetchResult built with -2 and counts -1.
 */
package app.experiment;

import android.os.Bundle;

import app.net2.FetchResult;
import app.net2.ResultCallback;
import remoteconfig.BroadcastHelper;

public final class TagUpdateListener implements ResultCallback {
  public final UpdateHandler owner;

  public TagUpdateListener(UpdateHandler owner) {
    this.owner = owner;
  }

  @Override
  public final void onSuccess(FetchResult result) {
    UpdateHandler handler = this.owner;
    BroadcastHelper.broadcastResult(handler.context, result);

    Object resultBody = result.body;
    // A null or non-Boolean body counts as 0.
    int count = Boolean.TRUE.equals(resultBody) ? 1 : 0;

    Bundle bundle = new Bundle();
    bundle.putString("action_s", "");
    bundle.putString("source_s", "1");
    bundle.putInt("count_l", count);
    StatsReporter.sendEvent(bundle, true);
  }

  @Override
  public final void onFailure(Exception exception) {
    UpdateHandler handler = this.owner;
    FetchResult errorResult = new FetchResult(-2);
    BroadcastHelper.broadcastResult(handler.context, errorResult);

    Bundle bundle = new Bundle();
    bundle.putString("action_s", "");
    bundle.putString("source_s", "1");
    bundle.putInt("count_l", -1);
    StatsReporter.sendEvent(bundle, true);
  }
}
