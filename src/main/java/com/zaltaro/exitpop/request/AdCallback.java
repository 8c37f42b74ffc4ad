package com.zaltaro.exitpop.request;

/**
 * 数据请求的回调接口，结果为 AdResponse、AppConfig 或 ErrorResponse
 */
public interface AdCallback {
  /**
   * result may be any of the three types, so check it before casting.
   */
  void onResult(Object result);
}
