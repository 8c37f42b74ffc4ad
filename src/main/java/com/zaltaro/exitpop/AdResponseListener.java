/*
 * Handles each ad-list response for the popup, merging it into the shared ExitPopup fields. Errors
 * become toast messages, and each ad page is merged into popup.adData. While fewer than four items
 * are held and the server reports more (count below total), this method requests the next page
 * with the same callback, so it runs again for each page until there are enough items or no pages
 * remain. It then stores the fetch time, builds the grid adapter once and clears the change flag.
 */
package com.zaltaro.exitpop;

import android.app.Activity;

import com.zaltaro.exitpop.adapter.LikeGridAdapter;
import com.zaltaro.exitpop.data.Logger;
import com.zaltaro.exitpop.request.AdCallback;
import com.zaltaro.exitpop.request.AdResponse;
import com.zaltaro.exitpop.request.ErrorResponse;
import com.zaltaro.exitpop.request.HttpClient3;

import java.util.HashMap;
import java.util.Map;

class AdResponseListener implements AdCallback
{
	final ExitPopup	popup;

	AdResponseListener(ExitPopup popup)
	{
		this.popup = popup;
	}

	@Override
	public void onResult(Object response)
	{
		Logger.log("ExitpopupsActivity.enclosing_method()" + response);
		if(response instanceof ErrorResponse)
		{
			popup.showMessage(((ErrorResponse)response).message);
		}else if(response instanceof AdResponse)
		{
			// A finishing Activity can no longer show the dialog, so the response is dropped
			// without touching adData.
			if(popup.context instanceof Activity && ((Activity)popup.context).isFinishing())
			{
				return;
			}
			AdResponse resp = (AdResponse)response;
			if(popup.adData == null && resp.items == null)
			{
				popup.showMessage("没有有效广告数据");
			}else
			{
				if(resp.items != null)
				{
					if(resp.items.length > 0)
					{
						if(popup.adData == null)
						{
							popup.adData = resp;
						}else
						{
							// Later pages append their items and add their count, so count tracks
							// how many items have arrived across all pages.
							popup.adData.addItems(resp.items);
							popup.adData.count += resp.count;
						}
					}else
					{
						if(popup.adData == null)
						{
							popup.adData = resp;
						}else
						{
							popup.adData.count += resp.count;
						}
					}
				}
				if(popup.adData.items == null)
				{
					popup.showMessage("没有有效广告数据");
				}else
				{
					// Example: three items held with count 3 and total 10 requests page+1; with
					// total 3 the three items are kept and shown.
					if(popup.adData.items.length < 4)
					{
						if(popup.adData.count < popup.adData.total)
						{
							Map<String, String> params = new HashMap<String, String>();
							params.put("page", ++popup.page + "");
							params.put("type", "exit");
							HttpClient3.request(popup.context, "http://api.adhost.example:8001/getAds.php", params, popup.adCallback);
							return;
						}else
						{
							if(popup.adData.items.length < 1)
							{
								popup.showMessage("没有有效广告数据");
								return;
							}
						}
					}
					popup.prefs.edit().putLong("getadtime", System.currentTimeMillis()).commit();
					if(popup.adapter == null)
					{
						popup.adapter = new LikeGridAdapter(popup, popup.adData);
						popup.adapter.notifyDataSetChanged();
					}
					popup.resetChangeFlag();
				}
			}
		}
	}
}
