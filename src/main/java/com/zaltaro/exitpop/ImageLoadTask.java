/*
 * Loads one image through the service's cache on the executor's thread. It hands the result to an
 * ImageLoadHandler2 bound to the thread that built the task.
 */
package com.zaltaro.exitpop;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.zaltaro.exitpop.cache.ImageRequest;
import com.zaltaro.exitpop.cache.LoadTask;

class ImageLoadTask extends LoadTask {
	final FloatService service;
	private final ImageRequest request;
	Bitmap bitmap = null;
	Handler handler;

	ImageLoadTask(FloatService service, String url, ImageRequest request, View target, String tag, boolean fillBackground, BitmapDecodeListener callback) {
		super(url);
		this.service = service;
		this.request = request;
		
		handler = new ImageLoadHandler2(this, target, tag, fillBackground,
				callback);
	}



	@Override
	public void loadImage() {
		// The handler reads bitmap after the message arrives, so it must be set before
		// sendMessage.
		bitmap = service.imageCache.loadBitmap(request);
		handler.sendMessage(new Message());
	}
}
