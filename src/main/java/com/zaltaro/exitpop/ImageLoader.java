/*
 * One background image load for BaseActivity.inflateImage: on an ImageExecutor thread, loadImage
 * fills defaultBitmap through the host's cache and signals the handler with an empty message. The
 * handler is built over this loader, the view, tag and callback, and inflateImage calls it
 * directly on a memory hit.
 */
package com.zaltaro.exitpop;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.zaltaro.exitpop.cache.ImageRequest;
import com.zaltaro.exitpop.cache.LoadTask;

/**
 * BaseActivity 的图片加载任务，加载完成后交给 ImageLoadHandler 显示
 */
class ImageLoader extends LoadTask {
	final BaseActivity host;
	private final ImageRequest request;
	Bitmap defaultBitmap;
	Handler handler;

	ImageLoader(BaseActivity host, String url, ImageRequest request, View view, String tag, boolean isFromAssets,
			BitmapDecodeListener callback) {
		super(url);
		this.host = host;
		this.request = request;
		handler = new ImageLoadHandler(this, view, tag, isFromAssets, callback);
	}

	@Override
	public void loadImage() {
		defaultBitmap = host.imageCache.loadBitmap(request);
		handler.sendMessage(new Message());
	}
}
