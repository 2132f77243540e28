/*
 * Adds every entry of PsParams.buildParams to a request builder with addHeader, keeping any
 * existing headers of the same name.
 */
package app.net2;

import android.content.Context;

import java.util.Map;

import app.core.PsParams;
import okhttp3.Request;

public abstract class HeaderCopier {

  public static void addHeaders(Context context, Request.Builder builder) {
    Map<String, String> params = PsParams.buildParams(context);
    for (Map.Entry<String, String> entry : params.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      builder.addHeader(key, value);
    }
  }

}
