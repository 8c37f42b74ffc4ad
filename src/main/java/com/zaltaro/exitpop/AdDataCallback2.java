/*
 * Handles the ad-list response for the floating window. Error responses become toasts, and each
 * page of items is merged into the service's adData. Further pages are requested through the same
 * callback until at least four items are held or the server's total is reached. Once enough data
 * is present it stamps the fetch time, builds the shared app adapter if none exists, starts
 * preloading and asks the service to show the window.
 */
package com.zaltaro.exitpop;

import com.zaltaro.exitpop.adapter.AdListAdapter;
import com.zaltaro.exitpop.data.Logger;
import com.zaltaro.exitpop.request.AdCallback;
import com.zaltaro.exitpop.request.AdResponse;
import com.zaltaro.exitpop.request.ErrorResponse;
import com.zaltaro.exitpop.request.HttpClient3;

import java.util.HashMap;

class AdDataCallback2 implements AdCallback {
	final FloatService service;

	AdDataCallback2(FloatService service) {
		this.service = service;
	}

	@Override
	public void onResult(Object result) {
		Logger.log("StartpopupsActivity.requestCallBack()" + result);
		if (result instanceof ErrorResponse) {
			service.showToast(((ErrorResponse) result).message);
			return;
		}else if(result instanceof AdResponse) {
			AdResponse data = (AdResponse) result;
			if (service.adData == null && data.items == null) {
				service.showToast("没有有效广告数据");
				return;
			}
			
			// A page with an empty array still adds its count to the running total used by the
			// paging check below, and a null array leaves existing data untouched.
			if (data.items != null) {
				if (data.items.length > 0) {
					if (service.adData == null) {
						service.adData = data;
					} else {
						service.adData.addItems(data.items);
						service.adData.count += data.count;
					}
				} else {
					if (service.adData == null) {
						service.adData = data;
					} else {
						service.adData.count += data.count;
					}
				}
			}

			if (service.adData.items.length < 4) {
				// Example: page 1, count 3, total 10 gives 3 <= 4 and 3 < 10, so page becomes 2
				// and is fetched. The result re-enters onResult with the merged data.
				if (service.adData.count <= (service.page * 4) && service.adData.count < service.adData.total) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("page", ++service.page+"");
					params.put("type", "float");
					HttpClient3.request(service.context, "http://api.adhost.example:8001/getAds.php", params, service.adCallback);
					return;
				}else {
					if (service.adData.items.length < 1) {
						service.showToast("没有有效广告数据");
						return;
					}
				}
			
			}
			service.prefs.edit().putLong("getadtime", System.currentTimeMillis()).commit();//设置最后一次更新时间戳
			
			// The adapter is built only when none exists, so an adapter that is already set keeps
			// the data it was given.
			if (FloatService.appAdapter == null) {
				FloatService.appAdapter = new AdListAdapter(service, service.adData);
				FloatService.appAdapter.notifyDataSetChanged();
			}
			service.startPreload();
			service.showFloat();
		}
	}
}
