/*
 * Parsed switches; saveConfig stores them under ad_status and ad_types.
 */
package com.zaltaro.exitpop.request;

/**
 * getApp.php 返回的配置：总开关和打开的广告类型
 */
public class AppConfig {
  public boolean status;
  public String types;// 例如 "1,2,3,4"
}
