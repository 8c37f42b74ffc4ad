/*
 * Sets the Bitmap carried in a message's obj on one ImageView. PointBitmapThread posts the
 * finished dot strip here, so the view is updated on the handler's thread rather than on the
 * worker.
 */
package com.zaltaro.exitpop;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

//显示点指示器
class BitmapViewHandler extends Handler {
	final StartPopupDialog popup;
	private final ImageView imageView;
	
	BitmapViewHandler(StartPopupDialog popup,ImageView view ) {
		this.popup=popup;
		this.imageView = view;
	}
	
	@Override
	public void handleMessage(Message msg) {
		Bitmap bmp = (Bitmap) msg.obj;
		imageView.setImageBitmap(bmp);
	}
}
