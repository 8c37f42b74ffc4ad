/*
 * Creates a single BitmapCache of 20 entries on the first getMemoryBitmap call, using
 * double-checked locking on a volatile field, and loadBitmap tries the disk first, then the
 * network.
 */
package com.zaltaro.exitpop.cache;

import android.content.Context;
import android.graphics.Bitmap;

public class CacheManager {
	private volatile BitmapCache cache;
	private Context context;
	
	public CacheManager(Context context){
		this.context = context;
	}

	public Bitmap getMemoryBitmap(ImageRequest request) {
		if(cache == null){
			synchronized (this) {
				if(cache == null){
					cache = new BitmapCache(20,this.context);
				}
			}
		}
		return this.cache.getFromMemory(request);
	}
	
	public String getPicsDir(){
		return this.cache.picsDir;
	}
	
	/**
	 * 在子线程中调用加载图片
	 * @param request
	 * @return
	 */
	public Bitmap loadBitmap(ImageRequest request){
		// cache is only created in getMemoryBitmap, so that method must run before this one or
		// getPicsDir.
		Bitmap bitmap = this.cache.loadFromDisk(request);
		if(bitmap == null){
			bitmap = this.cache.loadFromUrl(request);
		}
		return bitmap;
	}
	
}
