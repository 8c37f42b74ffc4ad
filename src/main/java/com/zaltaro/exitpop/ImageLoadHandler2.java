/*
 * Finishes an image load on the handler's thread. It puts the task's bitmap into the target view
 * and can report the cached file's size to a listener.
 */
package com.zaltaro.exitpop;

import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.zaltaro.exitpop.data.AppUtils;

class ImageLoadHandler2 extends Handler {
	final ImageLoadTask task;
	private final View target;

	ImageLoadHandler2(ImageLoadTask task, View target, String tag, boolean fillBackground, BitmapDecodeListener callback) {
		this.task = task;
		this.target = target;
		this.tag = tag;
		this.fillBackground = fillBackground;
		this.callback = callback;
	}

	private final String tag;
	private final boolean fillBackground;
	private final BitmapDecodeListener callback;
	
	@Override
	public void handleMessage(Message message) {
		// The view's tag holds the URL it last asked for, so a view reused for another URL ignores
		// this late result. A null bitmap is replaced by img_bg.png only when fillBackground is
		// set.
		if (target instanceof ImageView && tag.equals(target.getTag())) {
			if(task.bitmap == null && fillBackground){
				task.bitmap = AppUtils.loadScaledBitmap(task.service.context, "img_bg.png");
			}
			((ImageView) target).setImageBitmap(task.bitmap);

			((ImageView) target).setBackgroundDrawable(null);
			if (task.service.imageCache != null && callback != null) {
				Options options = new Options();
				options.inJustDecodeBounds = true;
				String name = tag.substring(tag.lastIndexOf("/") + 1);
				BitmapFactory.decodeFile(task.service.imageCache.getPicsDir()
						+ name + "_pic", options);
				// A bounds-only decode leaves the width and height at 0 when the file is missing
				// or unreadable, so the callback fires only for a real image.
				if(options.outHeight == 0 || options.outWidth == 0){
					return;
				}
				callback.onDecoded(options);
			}
		}
	}
}
