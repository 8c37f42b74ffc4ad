/*
 * Switches the expanded panel to the game tab and requests the game list on first use through
 * gameAdCallback. The service's tabState and gameAdapter decide whether a request is sent and
 * whether the tab switches at all.
 */
package com.zaltaro.exitpop;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.zaltaro.exitpop.data.AppUtils;
import com.zaltaro.exitpop.request.HttpClient3;

import java.util.HashMap;

class GameTabListener implements View.OnClickListener {
	final FloatService service;
	private final Context context;
	
	GameTabListener(FloatService service, Context context, Button appButton, Button gameButton) {
		this.service = service;
		this.context = context;
		this.appButton = appButton;
		this.gameButton = gameButton;
	}

	private final Button appButton;
	private final Button gameButton;

	@Override
	public void onClick(View view) {
		// With no game adapter yet, states 1 and 2 return before switching. Only state 0 sends a
		// request, sets state 1 and goes on to show the still-empty game grid. Once gameAdapter
		// exists, the tab switches without any request.
		if (FloatService.gameAdapter == null) {
			if (service.tabState == 2) {
				return;
			}
			if(service.tabState == 1){
				return;
			}
			if(service.tabState == 0){
				service.tabState = 1;
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("page", service.page+"");
				params.put("type", "float");
				HttpClient3.request(context, "http://api.adhost.example:8001/getGameAds.php", params, service.gameAdCallback);
			}
		}
		service.appGrid.setVisibility(View.GONE);
		service.gameGrid.setVisibility(View.VISIBLE);
		AppUtils.setBackgroundAsset(context, appButton, "tab_but_normal.png");
		AppUtils.setBackgroundAsset(context, gameButton,
				"tab_but_selected.png");
	}
}
