/*
 * Click listener that expands the floating window through FloatService.expand.
 */
package com.zaltaro.exitpop;

import android.view.View;

class OnHomeClickListener implements View.OnClickListener {
	final FloatService service;

	OnHomeClickListener(FloatService service) {
		this.service = service;
	}

	@Override
	public void onClick(View view) {
		service.expand();
	}
}
