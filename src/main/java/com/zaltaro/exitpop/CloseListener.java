/*
 * Handles the close text in the expanded panel. It reloads the preferences, sets float_is_show
 * false and float_is_close true, then asks BootReceiver to close the window.
 */
package com.zaltaro.exitpop;

import android.content.Context;
import android.view.View;

import com.kit.update.KitUpdater;

class CloseListener implements View.OnClickListener {
	final FloatService service;
	private final Context context;
	
	CloseListener(FloatService service, Context context) {
		this.service = service;
		this.context = context;
	}

	@Override
	public void onClick(View view) {
		service.prefs = KitUpdater.getPrefs(context);
		service.prefs.edit().putBoolean("float_is_show", false).commit();
		service.prefs.edit().putBoolean("float_is_close", true).commit();
		BootReceiver.closeFloat(context);
	}
}
