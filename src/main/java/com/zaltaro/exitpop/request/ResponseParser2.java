/*
 * Only status "1" turns the switch on; a missing status gives false, and a missing types gives an
 * empty string.
 */
package com.zaltaro.exitpop.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析 getApp.php 的配置
 */
public class ResponseParser2 {
  public Object parse(Context context, String jsonString) throws JSONException {
    JSONObject object = new JSONObject(jsonString);
    AppConfig config = new AppConfig();
    config.status = "1".equals(object.optString("status"));
    config.types = object.optString("types");
    return config;
  }
}
