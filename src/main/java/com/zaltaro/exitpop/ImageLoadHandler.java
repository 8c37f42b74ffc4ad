/*
 * Finishes an image load for one view on the handler's thread. It acts only while the view is
 * still an ImageView whose tag equals the requested tag, so a view reused for another item is left
 * alone. It shows the owner's shared defaultBitmap, which is created once from an asset when the
 * request came from assets. Then, if an image cache and a listener exist, it decodes only the
 * bounds of the cached file and passes them on.
 */
package com.zaltaro.exitpop;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.zaltaro.exitpop.data.AppUtils;

/**
 * 图片加载后续处理
 */

class ImageLoadHandler extends Handler {
	
	final ImageLoader owner;
	private final View view;
	private final String tag;
	private final boolean isFromAssets;
	private final BitmapDecodeListener callback;
	
	ImageLoadHandler(ImageLoader owner, View view, String tag, boolean isFromAssets, BitmapDecodeListener callback) {
		this.owner = owner;
		this.view = view;
		this.tag = tag;
		this.isFromAssets = isFromAssets;
		this.callback = callback;
	}
	
	@Override
	public void handleMessage(Message msg) {
		if (view instanceof ImageView && tag.equals(view.getTag())) {
			if (owner.defaultBitmap == null && isFromAssets) {
				// 初始化用于ImageLoader实例替换的图片Bitmap
				owner.defaultBitmap = AppUtils.loadScaledBitmap(owner.host.context, "img_bg.png");
			}
			// 把图片显示到程序中
			((ImageView) view).setImageBitmap(owner.defaultBitmap);
			((ImageView) view).setBackgroundDrawable(null);

			// 通知图片加载完毕
			if (owner.host.imageCache != null && callback != null) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				// The cache file name is the tag's text after its last slash plus "_pic"; for
				// example, a tag ending in "/a.png" reads "a.png_pic" in the pics directory.
				String fName = tag.substring(tag.lastIndexOf("/") + 1);
				BitmapFactory.decodeFile(owner.host.imageCache.getPicsDir() + fName + "_pic", opts);

				if (opts.outHeight != 0 && opts.outWidth != 0) {
					callback.onDecoded(opts);
				}

			}
		}
	}

}
