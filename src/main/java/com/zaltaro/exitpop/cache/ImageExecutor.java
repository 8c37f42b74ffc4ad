/*
 * Runs image loads on two fixed threads; waiting tasks sit in an unbounded priority queue, highest
 * level first.
 */
package com.zaltaro.exitpop.cache;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 图片加载线程池，level 高的任务先执行
 */
public class ImageExecutor {
	private final ThreadPoolExecutor pool = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS,
			new PriorityBlockingQueue<Runnable>(16, new Comparator<Runnable>() {
				@Override
				public int compare(Runnable a, Runnable b) {
					// Reversed subtraction, so level 5 sorts before level 0; every queued Runnable
					// must be a LoadTask, or the cast throws.
					return ((LoadTask) b).level - ((LoadTask) a).level;
				}
			}));

	public void execute(LoadTask task, int level) {
		task.level = level;
		pool.execute(task);
	}

	public void shutdown() {
		pool.shutdownNow();
	}
}
