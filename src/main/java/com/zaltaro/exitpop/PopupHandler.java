/*
 * Runs the popup's flow on its thread, keyed by msg.what. Message 10 checks for type-1 ads and
 * shows the dialog at once if an adapter exists. Otherwise it either requests the current page,
 * with adCallback taking the result, or loads stored data on AdLoadThread2. Message 1 shows the
 * dialog, and any other code, such as -1 from showError, clears showing and toasts msg.obj.
 */
package com.zaltaro.exitpop;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zaltaro.exitpop.request.HttpClient3;

import java.util.HashMap;
import java.util.Map;

/**
 * 程序弹出型消息Handler
 */

class PopupHandler extends Handler {
	
	final StartPopupDialog popup;
	
	PopupHandler(StartPopupDialog popup) {
		this.popup = popup;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 10:
			//检测是否有有效的类型1广告
			if(popup.hasType1()){
				if (popup.adapter != null) {
					popup.showDialog();
					break;
				}
				long t = System.currentTimeMillis();// 现在时间
				long lastTime = popup.prefs.getLong("getadtime", 0);// 上次取广告时间
				// A refresh is allowed when more than 5000 ms have passed since the stored fetch
				// time, or when the gap is exactly zero. With no stored time the default 0 makes
				// the gap the whole current time, well over 5000.
				boolean overTime = ((t - lastTime) == 0 || (t - lastTime) > 5000);

				// 如果过了更新时间则更新列表
				if (overTime && popup.isUpdateDue()) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("page", String.valueOf(popup.page));
					params.put("type", "start");
					HttpClient3.request(popup.context, "http://api.adhost.example:8001/getAds.php", params, popup.adCallback);

				} else {
					// 如果没过更新时间
					AdLoadThread2 thread = new AdLoadThread2(this);
					thread.start();
				}
			}
			break;
		case 1:
			// 显示广告
			popup.showDialog();
			break;
		default:
			popup.showing = false;
			Toast.makeText(popup.context, (CharSequence) msg.obj, Toast.LENGTH_SHORT).show();
		}
	}
}
