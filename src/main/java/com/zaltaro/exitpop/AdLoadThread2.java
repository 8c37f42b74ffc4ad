/*
 * Runs popup.loadAdData(false) on its own thread, then either signals that the ad is ready or
 * posts an error message through the popup's handler.
 */
package com.zaltaro.exitpop;

class AdLoadThread2 extends Thread {
	
	final PopupHandler handler;
	
	AdLoadThread2(PopupHandler handler) {
		this.handler = handler;
	}
	
	@Override
	public void run() {

		if (handler.popup.loadAdData(false)) {
			handler.popup.onAdReady();
		} else {
			handler.popup.showError("没有有效的广告数据");
		}
	}
}
