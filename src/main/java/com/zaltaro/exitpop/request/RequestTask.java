/*
 * Runs one ad request: it adds device and app identifiers to the parameters, sends them with
 * HttpClient2 to url, and hands the parsed result to callback. A JSON error field becomes an
 * ErrorResponse. Otherwise responseType picks the parser: 1 to 3 map to dedicated parsers and any
 * other value to AppListParser. An exception during the request or parsing is delivered to the
 * callback as an ErrorResponse instead of being thrown.
 */
package com.zaltaro.exitpop.request;

import android.content.Context;

import com.kit.update.KitPaths;
import com.zaltaro.exitpop.data.AppUtils;
import com.zaltaro.exitpop.data.Logger;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实际执行数据请求的任务
 */
class RequestTask implements Runnable {
  private final String url;
  private final HashMap params;
  private final Context context;
  private final int timeout;
  private final AdCallback callback;
  private final int responseType;

  RequestTask(HashMap params, Context context, int timeout, String url, AdCallback callback, int responseType) {
    this.params = params;
    this.context = context;
    this.timeout = timeout;
    this.url = url;
    this.callback = callback;
    this.responseType = responseType;
  }

  @Override
  public void run() {
    // A caller-supplied map is filled in place, so it gains these entries and must not be shared
    // with another running task; a null map is replaced by a new one.
    final HashMap params = this.params == null ? new HashMap() : this.params;
    // 对下列参数进行赋值
    params.put("", KitPaths.getBaseUrl());
    params.put("imei", AppUtils.getImei(context));
    params.put("appkey", AppUtils.getAppKey(context));

    HttpClient2 client = new HttpClient2(timeout);
    try {
      String response = client.request(url, params);
      Logger.log(false, "response =" + response);
      // The response must be a JSON object even when it carries an error. Anything else throws
      // JSONException, which the catch below reports.
      JSONObject enc = new JSONObject(response);
      // 返回服务器报错 看是否成功
      if (enc.has("error")) {
        String error = enc.optString("error");
        if (error == null) {
          error = "";
        }
        if (callback != null) {
          // Server errors pass a fixed origin string first and the server text second. The
          // exception paths pass the exception message first and an empty second argument.
          callback.onResult(new ErrorResponse("DataRequestTask.request", error));
        }
        return;
      }

      // 目前有以下几种RequestType
      Object result = null;
      switch (responseType) {
        case 1:
          result = new ResponseParser1().parse(context, response);
          break;
        case 2:
          result = new ResponseParser2().parse(context, response);
          break;
        case 3:
          result = new ResponseParser3().parse(context, response);
          break;
        default:
          result = new AppListParser().parse(context, response);
      }
      if (callback != null) {
        callback.onResult(result);
      }
    } catch (IOException e) {
      e.printStackTrace();
      if (callback != null) {
        callback.onResult(new ErrorResponse(e.getMessage(), ""));
      }
    } catch (JSONException e) {
      e.printStackTrace();
      if (callback != null) {
        callback.onResult(new ErrorResponse(e.getMessage(), ""));
      }
    } catch (Exception e) {
      // Catches runtime failures too, such as NumberFormatException from AppListParser, so parser
      // failures reach the callback instead of ending the thread.
      e.printStackTrace();
      if (callback != null) {
        callback.onResult(new ErrorResponse(e.getMessage(), ""));
      }
    }
  }

}
