/*
 * Takes an ad request's result for the floating window: a non-empty AdResponse becomes the game
 * grid's adapter, tabState turns 2 and message 2 goes to the service's handler; anything else
 * resets tabState to 0 and shows a toast.
 */
package com.zaltaro.exitpop;

import com.zaltaro.exitpop.adapter.AdListAdapter;
import com.zaltaro.exitpop.request.AdCallback;
import com.zaltaro.exitpop.request.AdResponse;
import com.zaltaro.exitpop.request.ErrorResponse;

/**
 * 游戏推荐的数据回调
 */
class AdLoadCallback implements AdCallback {
	final FloatService service;

	AdLoadCallback(FloatService service) {
		this.service = service;
	}

	@Override
	public void onResult(Object result) {
		// Null items, an empty array, an AppConfig and an ErrorResponse all take the toast branch.
		if (result instanceof AdResponse && ((AdResponse) result).items != null
				&& ((AdResponse) result).items.length > 0) {
			FloatService.gameAdapter = new AdListAdapter(service, (AdResponse) result);
			service.tabState = 2;
			service.handler.sendEmptyMessage(2);
		} else {
			service.tabState = 0;
			service.showToast(result instanceof ErrorResponse ? ((ErrorResponse) result).message : "没有有效广告数据");
		}
	}
}
