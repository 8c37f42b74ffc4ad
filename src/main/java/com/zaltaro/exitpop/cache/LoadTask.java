/*
 * Runnable whose run calls loadImage; ImageExecutor.execute sets level before queuing.
 */
package com.zaltaro.exitpop.cache;

/**
 * 在 ImageExecutor 的线程中加载一张图片
 */
public abstract class LoadTask implements Runnable {
	public final String url;
	int level;

	public LoadTask(String url) {
		this.url = url;
	}

	public abstract void loadImage();

	@Override
	public void run() {
		loadImage();
	}
}
