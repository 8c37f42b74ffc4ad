/*
 * Turns a JSON ad list into an AdResponse, keeping only apps that still need promoting. An item is
 * dropped when its package name is empty, when AppUtils reports the package installed on the
 * device, or when the ad_action.db table marks that package installed. Kept items first go to
 * their original index, leaving gaps, and the array is then compacted to the kept count before
 * finish() is called. Empty input or a missing or empty list returns the fresh AdResponse without
 * calling finish().
 */
package com.zaltaro.exitpop.request;

import android.content.Context;

import com.zaltaro.exitpop.data.ActionDbHelper;
import com.zaltaro.exitpop.data.AppUtils;
import com.zaltaro.exitpop.data.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListParser {
  public Object parse(Context context, String jsonString) throws JSONException {
    AdResponse result = new AdResponse();
    if (jsonString == null || jsonString.length() < 1) {
      return result;
    }
    JSONObject object = new JSONObject(jsonString);
    JSONArray items = object.optJSONArray("");
    if (items == null || items.length() == 0) {
      return result;
    }
    ActionDbHelper db = ActionDbHelper.open(context, "ad_action.db");
    // 解析size字段
    String size = object.optString("size");
    // size is optional. A non-numeric value makes Integer.parseInt throw NumberFormatException,
    // which is not a JSONException and propagates to the caller.
    if (size != null && !size.equals("")) {
      result.size = Integer.parseInt(size);
    }

    int realLength = 0;
    // count keeps the raw number of entries sent by the server, including those filtered out
    // below.
    result.count = items.length();
    result.initItems(items.length());
    for (int i = 0; i < items.length(); i++) {
      JSONObject pair = items.optJSONObject(i);
      AdItem item = new AdItem(result);
      item.id = pair.optString("");
      item.name = pair.optString("name");
      item.icon = pair.optString("icon");
      item.intro = pair.optString("intro");
      item.packageName = pair.optString("package");
      item.appUrl = pair.optString("appurl");
      item.bigPic = pair.optString("bigpic");
      if (item.packageName == null || item.packageName.equals("")) {
        Logger.log("app packageName is null " + item.name + ":" + item.packageName);
        // 这个地方不加入 相当于没有这个应用
        continue;
      } else {
        boolean isInstall = AppUtils.isPackageInstalled(context, item.packageName);
        if (isInstall) {
          Logger.log("app Install " + item.name + ":" + item.packageName);
          // 这个地方不加入 相当于没有这个应用
          continue;
        } else {
          // 判断DB中是否有该应用的安装记录
          boolean dbHasInstalled = db.isInstalled(item.packageName);
          if (dbHasInstalled) {
            Logger.log("app db中有安装记录 " + item.name + ":" + item.packageName);
            // 这个地方不加入 相当于没有这个应用
            continue;
          }
        }

      }

      result.items[i] = item;
      realLength++;
    }
    // For example, with 5 entries and 2 dropped, realLength is 3. The copy walks all 5 slots and
    // keeps the non-null ones whose id is set.
    if (realLength != result.items.length) {
      AdItem[] realItems = new AdItem[realLength];
      int index = 0;
      for (int i = 0; i < result.items.length; i++) {
        if (result.items[i] != null && result.items[i].id != null) {
          realItems[index++] = result.items[i];
        }
      }
      result.items = realItems;
    }
    result.finish();
    return result;
  }
}
