/*
 * Builds the dot-indicator bitmap off the UI thread using createPointStrip with the normal and
 * selected dot assets. It then posts the bitmap as the obj of a new message to the given handler,
 * which shows it. loadPointIndicator starts one such thread on every call.
 */
package com.zaltaro.exitpop;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

class PointBitmapThread extends Thread{
	final StartPopupDialog popup;
	private final int pointCount; 
	private final int pointIndex; 
	private final Context context;
	private final Handler callback;
	
	PointBitmapThread(StartPopupDialog popup,int total, int index, Context context, Handler callback) {
		this.popup=popup;
		this.pointCount = total;
		this.pointIndex = index;
		this.context = context;
		this.callback = callback;
	}
	
	@Override
	public void run() {
		Bitmap bmp =popup.createPointStrip(pointCount, pointIndex, context,"point_normal.png","point_selected.png", 20);
		Message msg = new Message();
		msg.obj = bmp;
		callback.sendMessage(msg);
	}
}
