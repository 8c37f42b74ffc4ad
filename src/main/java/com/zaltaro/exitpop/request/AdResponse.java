/*
 * A page list of ads held as an array. addItems appends by copying both arrays into a new one, so
 * 10 plus 5 gives 15, and items must already be set, through initItems or directly.
 */
package com.zaltaro.exitpop.request;

/**
 * 广告列表，按页从服务器取得
 */
public class AdResponse {
  public AdItem[] items;
  public int count;// 服务器已返回的条数
  public int total;// 服务器的总条数
  public int size;// 服务器返回的 size 字段

  public void initItems(int length) {
    items = new AdItem[length];
  }

  public void finish() {
    total = size;
  }

  public void addItems(AdItem[] more) {
    AdItem[] all = new AdItem[items.length + more.length];
    System.arraycopy(items, 0, all, 0, items.length);
    System.arraycopy(more, 0, all, items.length, more.length);
    items = all;
  }
}
