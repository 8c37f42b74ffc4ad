/*
 * On its own thread, loads the saved ad list and shows the floating window, or else a toast.
 */
package com.zaltaro.exitpop;

/**
 * 读取保存的广告列表并显示悬浮窗
 */
class AdLoadThread extends Thread {
	final FloatService service;

	AdLoadThread(FloatService service) {
		this.service = service;
	}

	@Override
	public void run() {
		if (service.loadData(true)) {
			service.showFloat();
		} else {
			service.showToast("没有有效广告数据");
		}
	}
}
