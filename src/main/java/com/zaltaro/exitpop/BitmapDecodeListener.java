/*
 * Callback passed into inflateImage and on to ImageLoader's handler.
 */
package com.zaltaro.exitpop;

import android.graphics.BitmapFactory;

/**
 * 图片显示后，通知其在磁盘缓存中的尺寸
 */
public interface BitmapDecodeListener {
	void onDecoded(BitmapFactory.Options options);
}
