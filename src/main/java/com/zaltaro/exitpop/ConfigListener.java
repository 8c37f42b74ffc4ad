/*
 * Receives the app config response. On success it saves the config before posting message 10, so
 * the ad load always sees the new config; errors are only logged.
 */
package com.zaltaro.exitpop;

import com.zaltaro.exitpop.data.Logger;
import com.zaltaro.exitpop.request.AdCallback;
import com.zaltaro.exitpop.request.AppConfig;
import com.zaltaro.exitpop.request.ErrorResponse;

class ConfigListener implements AdCallback
{
	final ExitPopup	popup;

	ConfigListener(ExitPopup popup)
	{
		this.popup = popup;
	}

	@Override
	public void onResult(Object response)
	{
		if(response instanceof ErrorResponse)
		{
			Logger.log("Utils.checkKitUpdate(获取appconfig失败)" + ((ErrorResponse)response).detail);
		}else if(response instanceof AppConfig)
		{
			Logger.log("Utils.checkKitUpdate(获取appconfig)");
			popup.saveConfig((AppConfig)response);
			popup.scheduleAdLoad();
		}
	}
}
