/*
 * Starts a new thread per request, running a RequestTask with a 15-second timeout that hands its
 * result to the callback.
 */
package com.zaltaro.exitpop.request;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * 在后台线程中执行 RequestTask，结果交给 callback
 */
public class HttpClient3 {
  private static final int TIMEOUT = 15 * 1000;

  public static void request(Context context, String url, Map params, AdCallback callback) {
    request(context, 0, Thread.NORM_PRIORITY, url, params, callback);
  }

  /**
   * @param responseType 0 广告列表，2 配置
   * @param priority 请求线程的优先级
   */
  public static void request(Context context, int responseType, int priority, String url, Map params,
      AdCallback callback) {
    // The map is copied before the thread starts, so later changes by the caller do not reach the
    // request; null stays null.
    HashMap copy = params == null ? null : new HashMap(params);
    Thread thread = new Thread(new RequestTask(copy, context, TIMEOUT, url, callback, responseType));
    // The priority applies only to this request's thread.
    thread.setPriority(priority);
    thread.start();
  }
}
