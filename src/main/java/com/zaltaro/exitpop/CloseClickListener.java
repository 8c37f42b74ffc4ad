/*
 * Forwards a click on either dialog's close button to popup.closeAd, which cancels the dialog.
 */
package com.zaltaro.exitpop;

import android.view.View;

/**
 * @see OnClickListener<br>
 */

class CloseClickListener implements View.OnClickListener {
	final StartPopupDialog popup;

	CloseClickListener(StartPopupDialog popup) {
		this.popup = popup;
	}

	@Override
	public void onClick(View v) {
		popup.closeAd();
	}
}
