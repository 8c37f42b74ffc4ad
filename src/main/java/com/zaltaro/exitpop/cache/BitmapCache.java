/*
 * Caches decoded bitmaps at two levels: an in-memory map from ImageRequest to soft references, and
 * PNG files in a pics directory under external storage, or under the app cache directory when
 * external storage is not writable. loadFromUrl downloads and decodes an image, puts it in memory
 * and writes it to disk. loadFromDisk reads such a file back into memory, and getFromMemory
 * returns a bitmap that is still held. Memory inserts and hits go through addToMemoryCache, which
 * keeps the map and the access queue in step.
 */
package com.zaltaro.exitpop.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;

import com.zaltaro.exitpop.data.Logger;
import com.zaltaro.exitpop.data.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

public class BitmapCache {
	/**
	 * Static, so all instances share it, and each constructor overwrites it with its own choice of
	 * root.
	 */
	private static String cacheDir;
	public String picsDir = "";
	/**
	 * Values are SoftReferences, so the runtime may clear a bitmap under memory pressure, and
	 * getFromMemory then drops the stale key.
	 */
	private ConcurrentHashMap memoryCache = null;
	/**
	 * Holds the same requests as memoryCache, ordered by the comparator built with this cache, so
	 * any add or remove must touch both.
	 */
	private PriorityBlockingQueue accessQueue = null;
	private int maxSize = 0;
	
	
	public BitmapCache(int maxItems, Context ctx) {
		maxSize = maxItems;
		memoryCache = new ConcurrentHashMap(maxItems);
		accessQueue = new PriorityBlockingQueue(maxItems,
				new RecencyComparator(this));
		// External storage is the default root; the app cache directory replaces it when external
		// storage is not mounted writable.
		cacheDir = Environment.getExternalStorageDirectory().getPath();
		if(!isExternalStorageAvailable()){
			cacheDir = ctx.getCacheDir().getPath();
		}
		picsDir = cacheDir + "/frame/cache/pics/";
	}

	/**
	 * Estimates the byte size as the length of the PNG encoding, with null giving 0; saveToDisk
	 * compares this with free space.
	 */
	private int getBitmapSize(Bitmap bm) {
		int size=0;
		if (bm == null) {
			return 0;
		}
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.PNG, 90, baos);
			size = baos.size();
			baos.flush();
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
			size = 0;
		}

		return size;
	}
	/**
	 * Get available size
	 */
	private long getAvailableDiskSize() {
		// Free bytes on the volume holding cacheDir; for example, 4096-byte blocks times 1000 free
		// blocks gives 4,096,000.
		StatFs stat = new StatFs(cacheDir);
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return blockSize * availableBlocks;
	}

	/*
	 * Evicts the least recently used entry when full, then adds the request or refreshes its access time.
	 */
	private void addToMemoryCache(ImageRequest request, Bitmap bitmap) {
	
		if (accessQueue.size() >= maxSize) {
			
			ImageRequest entry = (ImageRequest) accessQueue.poll();
			memoryCache.remove(entry);
		}
		if (request != null) {
			if (!memoryCache.containsKey(request)) {
				accessQueue.offer(request);
				memoryCache.put(request, new SoftReference(bitmap));
			} else {
				// A PriorityBlockingQueue does not reorder an element whose access time changes,
				// so the matching entry is removed, stamped with the current time and offered
				// again.
				Iterator it = accessQueue.iterator();
				while (it.hasNext()) {
					ImageRequest entry = (ImageRequest) it.next();
					if (entry.equals(request)) {
						accessQueue.remove(entry);
						request.setAccessTime(System.currentTimeMillis());
						accessQueue.offer(request);
					}
				}
			}
		}
  
	}

	// read from file
	public Bitmap loadFromDisk(ImageRequest request) {
		Bitmap bitmap = null;
		FileInputStream fis = null;
		try {
			String url = request.getUrl();
			// The text after the last slash names the file, so a URL ending in /img/logo.png maps
			// to picsDir + logo.png_pic, and URLs with the same last segment share one file.
			String fileName = url.substring(url.lastIndexOf("/") + 1);
			File file = new File(picsDir + fileName + "_pic");
			if (!file.exists()) {
				return bitmap;
			}
			fis = new FileInputStream(file);
			byte[] data = StreamUtils.readAllBytes(fis);
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap != null) {
				// add the bitmap to memory cache
				addToMemoryCache(request, bitmap);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	/**
	 * Writes to the same _pic name that loadFromDisk reads and replaces any old file; it returns a
	 * status text, which loadFromUrl logs, instead of throwing.
	 */
	public String saveToDisk(ImageRequest request, Bitmap bitmap) {
		long size = getAvailableDiskSize();
		if (size < getBitmapSize(bitmap)) {
			return "Not enough memory";
		}
		FileOutputStream fos =null;
		try {
			File file = new File(picsDir);
			// 检测是不是存在当前目录创建失败.
			if (!file.exists()) {
				file.mkdirs();
			}
			String url = request.getUrl();
			String fileName =url.substring(url.lastIndexOf("/")  + 1);
			File cacheFile = new File(file, fileName + "_pic");
			if (cacheFile.exists()) {
				cacheFile.delete();
			}
			if (cacheFile.createNewFile()) {
 				fos = new FileOutputStream(cacheFile);
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
			}
		} catch (FileNotFoundException e) {
			
			e.printStackTrace();
			return "Save failed";
		} catch (IOException e) {
			
			e.printStackTrace();
			return "Save failed";
		}finally{
			 if(fos != null){
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					
					e.printStackTrace();
					return "Save failed";
				}
			}
		}
		return "Save successfully";
	}
	
	// check sdcard
	public boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();

		if (state.equals(Environment.MEDIA_MOUNTED)) {
			if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
				return false;
			else
				return true;
		}
		return false;
	}

	public Bitmap loadFromUrl(ImageRequest request) {
		URL url;
		URLConnection urlConnection = null;
		Bitmap bitmap = null;
		InputStream is = null;
		try {
			url = new URL(request.getUrl());
			if (url != null) {
				urlConnection = url.openConnection();
				// Connecting waits at most 15 seconds; any failure here or in decoding is logged
				// and leaves the result null.
				urlConnection.setConnectTimeout(15 * 1000);
				urlConnection.connect();
				is = urlConnection.getInputStream();
				byte[] data = StreamUtils.readAllBytes(is);
				bitmap = BitmapFactory
						.decodeByteArray(data, 0, data.length);
				// Only a decoded bitmap is cached in memory and saved to disk, where a later
				// loadFromDisk can find it.
				if (data  != null && bitmap != null) {
					// add the bitmap to memory cache
					addToMemoryCache(request, bitmap);
					Logger.info("storeImageToSdCard request=" + saveToDisk(request, bitmap));
				}
			}
		} catch (MalformedURLException e) {
			Logger.error("com.zaltaro.exitpop.cache.CacheManager.loadImageWithUrl(ImageInfo)" + e.toString());
		}catch (IOException e) {
			Logger.error("com.zaltaro.exitpop.cache.CacheManager.loadImageWithUrl(ImageInfo)" + e.toString());
		}catch (Exception e) {
			Logger.error("com.zaltaro.exitpop.cache.CacheManager.loadImageWithUrl(ImageInfo)" + e.toString());
		}finally{
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					Logger.error(e.toString());
				}
			}
		}
		return bitmap;
	}
	
	
	
	// get data from memory
	public Bitmap getFromMemory(ImageRequest request) {
		Bitmap bitmap = null;
		// A hit moves the entry to its new place in the queue through addToMemoryCache; a cleared
		// reference is removed from both the map and the queue, so it no longer counts toward
		// maxSize.
		SoftReference ref = (SoftReference) memoryCache.get(request);
		if (ref != null) {
			bitmap = (Bitmap) ref.get();
			if (bitmap != null) {
				addToMemoryCache(request, bitmap);
				return bitmap;
			} else {
				memoryCache.remove(request);
				accessQueue.remove(request);
				return null;
			}
		} else {
			return null;
		}
	}

}
