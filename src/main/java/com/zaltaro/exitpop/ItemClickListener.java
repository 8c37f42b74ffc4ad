/*
 * Starts a download of the tapped item. In list mode (mode 1) it passes 5 and then closes the
 * dialog; otherwise it passes 1 and the dialog stays open. The position indexes adData.items
 * directly, so adapter order must match that array.
 */
package com.zaltaro.exitpop;

import android.view.View;
import android.widget.AdapterView;

/**
 * @see OnItemClickListener<br>
 */

class ItemClickListener implements AdapterView.OnItemClickListener {
	final StartPopupDialog popup;

	ItemClickListener(StartPopupDialog popup) {
		this.popup = popup;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		if (popup.mode == 1) {
			popup.startDown(popup.adData.items[pos], 5);
			popup.closeAd();
		} else {
			popup.startDown(popup.adData.items[pos], 1);
		}

	}
}
