/*
 * Writes the service's current adData to the addata file on a separate thread.
 */
package com.zaltaro.exitpop;

/**
 * 保存取得的悬浮窗广告列表，供 loadData 读回
 */
class AdSaveThread extends Thread {
	final FloatService service;

	AdSaveThread(FloatService service) {
		this.service = service;
	}

	@Override
	public void run() {
		BaseActivity.saveAdList(service.context, service.adData);
	}
}
