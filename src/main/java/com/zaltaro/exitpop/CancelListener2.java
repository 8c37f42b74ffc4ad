/*
 * Dialog cancel listener that only logs; both dialog buttons end in a cancel, so it runs for
 * either choice.
 */
package com.zaltaro.exitpop;

import android.content.DialogInterface;

import com.zaltaro.exitpop.data.Logger;

class CancelListener2 implements DialogInterface.OnCancelListener
{
	final ExitPopup	popup;

	CancelListener2(ExitPopup popup)
	{
		this.popup = popup;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		Logger.log("ExitpopupsActivity.onCancel()");
	}
}
