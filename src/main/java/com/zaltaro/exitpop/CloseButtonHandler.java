/*
 * Shows the popup's closeButton on any message. showGalleryDialog posts one with a 2000 ms delay,
 * so the button appears two seconds after the gallery is built.
 */
package com.zaltaro.exitpop;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * 关闭按钮显示控制Handler
 */
class CloseButtonHandler extends Handler {
	
	final StartPopupDialog popup;
	
	CloseButtonHandler(StartPopupDialog popup) {
		this.popup = popup;
	}

	@Override
	public void handleMessage(Message msg) {
		popup.closeButton.setVisibility(View.VISIBLE);
	}
}
