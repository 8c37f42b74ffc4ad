/*
 * Returns the text parsed as a JSONObject; invalid JSON throws JSONException.
 */
package com.zaltaro.exitpop.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser1 {
  public Object parse(Context context, String jsonString) throws JSONException {
    return new JSONObject(jsonString);
  }
}
