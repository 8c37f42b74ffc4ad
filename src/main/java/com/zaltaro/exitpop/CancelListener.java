/*
 * When the dialog is cancelled, as closeAd does through dialog.cancel(), this runs the popup's
 * onStop and then onDestroy, in that order.
 */
package com.zaltaro.exitpop;

import android.content.DialogInterface;

import com.zaltaro.exitpop.data.Logger;

/**
 * @see OnCancelListener<br>
 */

class CancelListener implements DialogInterface.OnCancelListener {

	final StartPopupDialog popup;

	CancelListener(StartPopupDialog popup) {
		this.popup = popup;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		Logger.log("StartpopupsActivity.cancelListener(OnCancelListener)");
		popup.onStop();

		popup.onDestroy();
	}
}
