/*
 * Merges each ad-list response into the popup's shared adData and keeps requesting pages until it
 * has enough items. An error response, or a null item list with no earlier data, goes to
 * showError. A non-empty page is either stored as the first result or appended, with its count
 * added. Further pages reuse popup.adCallback, so this callback runs once per page. When loading
 * stops, it stamps the fetch time, builds the adapter once, saves the list and calls onAdReady.
 */
package com.zaltaro.exitpop;

import com.zaltaro.exitpop.adapter.LikeGridAdapter;
import com.zaltaro.exitpop.data.Logger;
import com.zaltaro.exitpop.request.AdCallback;
import com.zaltaro.exitpop.request.AdResponse;
import com.zaltaro.exitpop.request.ErrorResponse;
import com.zaltaro.exitpop.request.HttpClient3;

import java.util.HashMap;
import java.util.Map;

/**
 * 接受广告数据回调<br>
 */

class AdDataCallback implements AdCallback {

	final StartPopupDialog popup;

	AdDataCallback(StartPopupDialog popup) {
		this.popup = popup;
	}

	@Override
	public void onResult(Object data) {
		Logger.log("StartpopupsActivity.requestCallBack()" + data);

		if (data instanceof ErrorResponse) {
			ErrorResponse err = (ErrorResponse) data;
			popup.showError(err.message);

		} else if (data instanceof AdResponse) {
			AdResponse resp = (AdResponse) data;

			if (popup.adData == null && resp.items == null) {
				popup.showError("没有有效广告数据");
			} else {
				if (resp.items != null) {
					if (resp.items.length > 0) {
						if (popup.adData == null) {
							popup.adData = resp;
						} else {
							popup.adData.addItems(resp.items);
							popup.adData.count += resp.count;
						}
					} else {
						if (popup.adData == null) {
							popup.adData = resp;
						} else {
							popup.adData.count += resp.count;
						}
					}
				}

				// Example: after a first page of 3 items with count 3 and total 10, page is
				// pre-incremented and the next page is requested. At 4 items, or once count
				// reaches total, loading stops.
				if (popup.adData.items.length < 4 && popup.adData.count < popup.adData.total) {
					// 继续获取数据
					Map<String, String> params = new HashMap<String, String>();
					params.put("page", String.valueOf(++popup.page));
					params.put("type", "start");
					HttpClient3.request(popup.context, "http://api.adhost.example:8001/getAds.php", params,
							popup.adCallback);
				} else {
					if (popup.adData.items.length < 1) {
						popup.showError("没有有效广告数据");
						return;
					}

					// 更新获取广告时间
					popup.prefs.edit().putLong("getadtime", System.currentTimeMillis()).commit();
					if (popup.adapter == null) {
						popup.adapter = new LikeGridAdapter(popup, popup.adData);
						popup.adapter.notifyDataSetChanged();
					}

					popup.saveAdList();
					popup.onAdReady();

				}
			}

		}
	}

}
