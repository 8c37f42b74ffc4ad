/*
 * Orders ImageRequests by accessTime, oldest first; e.g. time 1000 sorts before 2000.
 */
package com.zaltaro.exitpop.cache;

import java.util.Comparator;

/**
 * 最久未访问的请求排在队首，poll() 将其淘汰
 */
class RecencyComparator implements Comparator {
	final BitmapCache cache;

	RecencyComparator(BitmapCache cache) {
		this.cache = cache;
	}

	@Override
	public int compare(Object a, Object b) {
		return Long.compare(((ImageRequest) a).accessTime, ((ImageRequest) b).accessTime);
	}
}
