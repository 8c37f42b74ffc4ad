/*
 * One ad's fields as public strings, plus the AdResponse it belongs to, fixed at construction;
 * retryCount starts at 0.
 */
package com.zaltaro.exitpop.request;

/**
 * 一条广告
 */
public class AdItem {
  public final AdResponse response;
  public String id;
  public String name;
  public String icon;
  public String intro;
  public String packageName;
  public String appUrl;
  public String bigPic;
  public String downloadState;
  public String infoKey;
  public int retryCount;

  public AdItem(AdResponse response) {
    this.response = response;
  }
}
