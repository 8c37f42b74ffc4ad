/*
 * Supplies the start popup's gallery with one ImageView per ad, filling the cell and scaled to
 * fit, its bigPic loaded through the popup's inflateImage.
 */
package com.zaltaro.exitpop.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import com.zaltaro.exitpop.StartPopupDialog;
import com.zaltaro.exitpop.request.AdResponse;

/**
 * 启动弹窗画廊中的广告大图
 */
public class ImageAdapter extends AdItemsAdapter {
	private final StartPopupDialog popup;

	public ImageAdapter(StartPopupDialog popup, AdResponse data) {
		super(data);
		this.popup = popup;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is built per call and convertView is not reused, so each scroll back starts a
		// new image request.
		ImageView image = new ImageView(popup.context);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		popup.inflateImage(data.items[position].bigPic, image);
		return image;
	}
}
