/*
 * When the exit dialog appears with a non-empty ad list and adapter, logs one impression per
 * adapter row to the stats store for type 3 if it is open, otherwise for type 2.
 */
package com.zaltaro.exitpop;

import android.content.DialogInterface;

import com.zaltaro.exitpop.data.Logger;
import com.zaltaro.exitpop.data.StatsDbHelper;

class ShowListener2 implements DialogInterface.OnShowListener
{
	final ExitPopup	popup;

	ShowListener2(ExitPopup popup)
	{
		this.popup = popup;
	}

	@Override
	public void onShow(DialogInterface dialog)
	{
		Logger.log("ExitpopupsActivity.enclosing_method(显示广告)");
		if(popup.adData != null && popup.adData.items != null && popup.adData.items.length >= 1
				&& popup.adapter != null && popup.adapter.getCount() >= 1)
		{
			int type = 2;
			if(ExitPopup.isTypeOpen(popup.context, "3"))
			{
				type = 3;
			}
			StatsDbHelper statsDbHelper = StatsDbHelper.forType(popup.context, type);
			// Items are read by adapter row index, from 0 up to getCount() minus one.
			for(int i = 0; i < popup.adapter.getCount(); i++)
			{
				statsDbHelper.logInsert(popup.adData.items[i]);
			}
		}
	}
}
