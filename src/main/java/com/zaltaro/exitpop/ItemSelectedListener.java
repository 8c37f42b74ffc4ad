/*
 * Each time the gallery selection changes, this redraws the dot indicator for the adapter's item
 * count with the selected position highlighted. Clearing the selection leaves the indicator
 * unchanged.
 */
package com.zaltaro.exitpop;

import android.view.View;
import android.widget.AdapterView;

/**
 * @see OnItemSelectedListener<br>
 */

class ItemSelectedListener implements AdapterView.OnItemSelectedListener {
	
	final StartPopupDialog popup;
	
	ItemSelectedListener(StartPopupDialog popup){
		this.popup = popup;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		popup.loadPointIndicator(parent.getCount(), position, popup.context, popup.pointImage);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
