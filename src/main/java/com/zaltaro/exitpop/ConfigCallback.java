/*
 * Handles the app-config response that checkUpdate requests. On an error it only logs the detail.
 * On an AppConfig it saves the config and calls scheduleAdLoad, which lets PopupHandler decide how
 * to get ads. Any other result type is ignored.
 */
package com.zaltaro.exitpop;

import com.zaltaro.exitpop.data.Logger;
import com.zaltaro.exitpop.request.AdCallback;
import com.zaltaro.exitpop.request.AppConfig;
import com.zaltaro.exitpop.request.ErrorResponse;

/**
 * 广告配置回调接口<br>
 */

class ConfigCallback implements AdCallback {

	final StartPopupDialog popup;

	ConfigCallback(StartPopupDialog popup) {
		this.popup = popup;
	}

	@Override
	public void onResult(Object data) {
		if (data instanceof ErrorResponse) {
			Logger.log("Utils.checkKitUpdate(获取appconfig失败)" + ((ErrorResponse) data).detail);
		} else if (data instanceof AppConfig) {
			Logger.log("Utils.checkKitUpdate(获取appconfig)");
			popup.saveConfig((AppConfig) data);
			popup.scheduleAdLoad();
		}
	}
}
