/*
 * A Gallery with only a Context constructor, so XML inflation would fail.
 */
package com.zaltaro.exitpop.data;

import android.content.Context;
import android.widget.Gallery;

/**
 * 启动弹窗中展示大图的画廊
 */
public class FlowGallery extends Gallery {

	public FlowGallery(Context context) {
		super(context);
	}
}
