/*
 * Cache key for one image: equality and hash use only the URL, so requests for the same URL at
 * different times match, while accessTime orders them by recency.
 */
package com.zaltaro.exitpop.cache;

/**
 * 一次图片请求，以 url 区分，accessTime 为最近访问时间
 */
public class ImageRequest {
	private final String url;
	long accessTime;

	public ImageRequest(String url, long time) {
		this.url = url;
		this.accessTime = time;
	}

	public String getUrl() {
		return url;
	}

	public void setAccessTime(long time) {
		accessTime = time;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ImageRequest && url.equals(((ImageRequest) o).url);
	}

	@Override
	public int hashCode() {
		return url.hashCode();
	}
}
