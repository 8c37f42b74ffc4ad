/*
 * Downloads ad apps one at a time. Each start reads the pending task for the Intent's id from
 * ad_action.db and adds it to the static taskQueue; when no DownloadTask is running, stopIfIdle
 * polls the next item and runs it, or stops the service once the queue is empty. Because the queue
 * is static, queued items outlive any single service instance.
 */
package com.zaltaro.exitpop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.zaltaro.exitpop.data.ActionDbHelper;
import com.zaltaro.exitpop.request.AdItem;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 下载广告应用：每次执行一个 DownloadTask，其余的在 taskQueue 中等待
 */
public class DownloadService extends Service {
	public static Queue<AdItem> taskQueue = new ConcurrentLinkedQueue<AdItem>();
	Context context;
	public String url;// 下载完成的 APK
	private DownloadTask task;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null Intent or a missing id both become "-1".
		String id = intent == null ? null : intent.getStringExtra("id");
		AdItem item = ActionDbHelper.open(this, "ad_action.db").getPendingTask(this, true, id == null ? "-1" : id);
		// An item whose id is null means nothing was pending, and it is not queued.
		if (item.id != null) {
			taskQueue.offer(item);
		}
		// A start that arrives during a running download only queues its item.
		if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
			stopIfIdle(this);
		}
		return START_NOT_STICKY;
	}

	/**
	 * 开始队列中的下一个任务，队列为空则停止服务
	 */
	public static void stopIfIdle(Context context) {
		// context must be the DownloadService itself, or the cast throws.
		DownloadService service = (DownloadService) context;
		AdItem next = taskQueue.poll();
		if (next == null) {
			service.stopSelf();
			return;
		}
		// The item's retryCount carries over into the new task.
		service.task = new DownloadTask(service, next.appUrl, next.id, next.name, next.retryCount, "download",
				next.packageName);
		service.task.execute();
	}

	public void showNotification(int id, String progress, String appName, String channel) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Creating a channel that already exists with the same values does nothing, so calling
		// this for each update is harmless; both calls need API 26 or later.
		manager.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_LOW));
		Notification notification = new Notification.Builder(this, channel)
				.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(appName).setContentText(progress)
				.build();
		// The same id updates one notification in place, and cancelNotification removes it.
		manager.notify(id, notification);
	}

	public void cancelNotification(int id) {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(id);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
