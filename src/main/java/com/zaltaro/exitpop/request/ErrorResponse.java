/*
 * An immutable error pair; the constructor takes detail first and message second.
 */
package com.zaltaro.exitpop.request;

/**
 * 请求失败：message 用于提示，detail 用于日志
 */
public class ErrorResponse {
  public final String message;
  public final String detail;

  public ErrorResponse(String detail, String message) {
    this.detail = detail;
    this.message = message;
  }
}
