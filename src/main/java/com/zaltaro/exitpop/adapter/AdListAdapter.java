/*
 * Builds each cell of the floating window's app grid as a vertical layout holding an icon loaded
 * through FloatService.inflateImage and the app's name in white on one line.
 */
package com.zaltaro.exitpop.adapter;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltaro.exitpop.FloatService;
import com.zaltaro.exitpop.request.AdItem;
import com.zaltaro.exitpop.request.AdResponse;

/**
 * 悬浮窗四列网格中的应用：图标和名称
 */
public class AdListAdapter extends AdItemsAdapter {
	private final FloatService service;

	public AdListAdapter(FloatService service, AdResponse data) {
		super(data);
		this.service = service;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AdItem item = data.items[position];
		// convertView is ignored, so each call builds a new cell and starts a new image request.
		LinearLayout cell = new LinearLayout(service.getContext());
		cell.setOrientation(LinearLayout.VERTICAL);
		cell.setGravity(Gravity.CENTER_HORIZONTAL);

		ImageView icon = new ImageView(service.getContext());
		// LayoutParams take raw pixels, so the icon is 72 by 72 pixels at any density.
		cell.addView(icon, new LinearLayout.LayoutParams(72, 72));
		service.inflateImage(item.icon, icon);

		TextView name = new TextView(service.getContext());
		name.setText(item.name);
		name.setTextColor(Color.WHITE);
		name.setSingleLine(true);
		cell.addView(name);
		return cell;
	}
}
