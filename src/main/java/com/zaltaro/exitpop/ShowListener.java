/*
 * Each time the dialog appears, this records one impression per adapter row in the stats table
 * chosen by mode: 5 in list mode, 1 otherwise. It does so only when adData has items and the
 * adapter has at least one row.
 */
package com.zaltaro.exitpop;

import android.content.DialogInterface;

import com.zaltaro.exitpop.data.Logger;
import com.zaltaro.exitpop.data.StatsDbHelper;

/**
 * @see OnShowListener<br>
 */

class ShowListener implements DialogInterface.OnShowListener {
	
	final StartPopupDialog popup;
	
	ShowListener(StartPopupDialog popup) {
		this.popup = popup;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		Logger.log("StartpopupsActivity.showListener(显示广告)");
		if (popup.adData != null && popup.adData.items != null && popup.adData.items.length >= 1) {
			if (popup.adapter != null && popup.adapter.getCount() >= 1) {
				// 生成展示表
				int statId = 1;
				if (popup.mode == 1) {
					statId = 5;
				}
				StatsDbHelper indb = StatsDbHelper.forType(popup.context, statId);
				for (int i = 0; i < popup.adapter.getCount(); i++) {
					indb.logInsert(popup.adData.items[i]);
				}
			}
		}
	}
}
