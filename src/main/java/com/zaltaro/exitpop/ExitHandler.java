/*
 * Main-thread handler for the popup. Message 1 shows the dialog and message 10 loads ads. Any
 * other message, such as the -1 from showMessage, clears showing and toasts msg.obj.
 */
package com.zaltaro.exitpop;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zaltaro.exitpop.request.HttpClient3;

import java.util.HashMap;
import java.util.Map;

class ExitHandler extends Handler
{
	final ExitPopup	popup;

	ExitHandler(ExitPopup popup)
	{
		this.popup = popup;
	}

	@Override
	public void handleMessage(Message msg)
	{
		switch(msg.what)
		{
		case 1:
			popup.showDialog(popup.exitListener);
			break;
		case 10:
			if(popup.hasType2Or3() && popup.adapter == null)
			{
				long elapsed = System.currentTimeMillis() - popup.prefs.getLong("getadtime", 0);
				// A stored time of 0 makes elapsed the current time, so the first fetch passes;
				// within 5 seconds of the last fetch, for example 3000 ms, loadAdData runs on a
				// thread instead.
				boolean updateAd = (elapsed == 0 || elapsed > 5000);
				boolean hasUpdate = updateAd && popup.isUpdateDue();
				if(hasUpdate)
				{
					Map<String, String> params = new HashMap<String, String>();
					params.put("page", popup.page + "");
					params.put("type", "exit");
					HttpClient3.request(popup.context, "http://api.adhost.example:8001/getAds.php", params, popup.adCallback);
				}else
				{
					AdLoadThread3 loadData = new AdLoadThread3(this);
					loadData.start();
				}
			}
			break;
		default:
			popup.showing = false;
			Toast.makeText(popup.context, (CharSequence) msg.obj, Toast.LENGTH_SHORT).show();
			break;
		}
	}
}
