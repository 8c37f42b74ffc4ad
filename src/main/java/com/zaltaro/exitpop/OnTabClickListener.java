/*
 * Switches the floating window to the app grid: hides gameGrid, shows appGrid, and swaps the two
 * tab buttons' backgrounds for asset images. Each click sets the same state, so repeated clicks
 * change nothing further.
 */
package com.zaltaro.exitpop;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.zaltaro.exitpop.data.AppUtils;

/**
 * 切换到应用推荐
 */
class OnTabClickListener implements View.OnClickListener {
	final FloatService service;
	private final Context context;
	private final Button appButton;
	private final Button gameButton;

	OnTabClickListener(FloatService service, Context context, Button appButton, Button gameButton) {
		this.service = service;
		this.context = context;
		this.appButton = appButton;
		this.gameButton = gameButton;
	}

	@Override
	public void onClick(View view) {
		service.gameGrid.setVisibility(View.GONE);
		service.appGrid.setVisibility(View.VISIBLE);
		AppUtils.setBackgroundAsset(context, appButton, "tab_but_selected.png");
		AppUtils.setBackgroundAsset(context, gameButton, "tab_but_normal.png");
	}
}
