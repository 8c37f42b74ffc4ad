/*
 * Handles the exit dialog's buttons. Negative only cancels the dialog. Positive starts downloads
 * for the ticked ads when type 3 is open, then cancels the dialog, sets the push alarm, stops and
 * destroys the popup, and exits through the listener or by finishing the Activity.
 */
package com.zaltaro.exitpop;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.zaltaro.exitpop.data.Logger;

class ClickListener implements DialogInterface.OnClickListener
{
	final ExitPopup	popup;

	ClickListener(ExitPopup popup)
	{
		this.popup = popup;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch(which)
		{
		case Dialog.BUTTON_NEGATIVE:
			dialog.cancel();
			break;
		case Dialog.BUTTON_POSITIVE:
			if(popup.adapter != null && BaseActivity.isTypeOpen(popup.context, "3"))
			{
				// checked runs parallel to adData.items, and an entry of 1 marks an ad the user
				// ticked.
				for(int i = 0; i < popup.adapter.checked.length; i++)
				{
					if(popup.adapter.checked[i] == 1)
					{
						popup.startDown(popup.adData.items[i], 3);
					}
				}
			}
			Logger.log("");
			dialog.cancel();
			BootReceiver.setPushAlarm(popup.context, true);
			popup.onStop();
			popup.onDestroy();
			if(popup.exitListener != null)
			{
				popup.exitListener.onExit();
			}else
			{
				if(popup.context instanceof Activity && !((Activity)popup.context).isFinishing())
				{
					((Activity)popup.context).finish();
				}
			}
			break;
		default:
			break;
		}
	}
}
