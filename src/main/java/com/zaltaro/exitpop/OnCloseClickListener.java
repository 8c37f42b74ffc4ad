/*
 * Click listener that collapses the floating window through FloatService.collapse.
 */
package com.zaltaro.exitpop;

import android.view.View;

class OnCloseClickListener implements View.OnClickListener {
	final FloatService service;

	OnCloseClickListener(FloatService service) {
		this.service = service;
	}

	@Override
	public void onClick(View view) {
		service.collapse();
	}
}
