/*
 * Runs floating-window work on the handler's thread. Message 1 builds the window, 2 attaches the
 * game adapter, and any other value shows message.obj as a toast.
 */
package com.zaltaro.exitpop;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class FloatHandler extends Handler {
	final FloatService service;

	FloatHandler(FloatService service) {
		this.service = service;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case 1:
			service.createFloat();
			break;
		case 2:
			service.gameGrid.setAdapter(FloatService.gameAdapter);
			break;
		// There is no break here: -1 clears float_is_show and then falls through to the toast.
		case -1:
			service.prefs.edit().putBoolean("float_is_show", false).commit();
		default:
			{
			Toast.makeText(service.context, (CharSequence) message.obj, Toast.LENGTH_SHORT).show();
			break;
			}
		}
		
	}
}
