/*
 * Downloads one advertised APK in the background, resuming a partial temp file with an HTTP Range
 * request, then opens the package installer. The constructor bumps the per-ad retry counter and
 * claims the running-task slot in run_task prefs. doInBackground returns "", "ok_local",
 * "fail_url" or "fail", and onPostExecute branches on that result: success updates the action
 * database and stats, while a network failure requeues the item into DownloadService.taskQueue at
 * most once.
 */
package com.zaltaro.exitpop;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.kit.update.KitPaths;
import com.zaltaro.exitpop.data.ActionDbHelper;
import com.zaltaro.exitpop.data.AppUtils;
import com.zaltaro.exitpop.data.Logger;
import com.zaltaro.exitpop.data.StatsDbHelper;
import com.zaltaro.exitpop.request.AdResponse;
import com.zaltaro.exitpop.request.AdItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadTask extends AsyncTask<String, String, String> {

	DownloadService							owner;
	public String								url;
	public int									runId;
	/**
	 * Set only when neither the temp file nor the finished APK existed, marking a fresh download
	 * whose completion is reported to the stats store.
	 */
	private boolean							needsInstall;
	public AdItem								downloadInfo;
	public String								appName;
	public String								channel;
	public boolean							running	= false;

	public DownloadTask(DownloadService owner, String url, String id,
			String appName, int retry, String channel, String infoKey)
	{
		this.owner = owner;
		this.url = url;
		this.runId = Integer.parseInt(id);
		this.appName = appName;
		this.channel = channel;
		downloadInfo = new AdItem(new AdResponse());
		downloadInfo.id = id;
		downloadInfo.appUrl = url;
		downloadInfo.name = appName;
		downloadInfo.infoKey = infoKey;
		// The stored retry count is the caller's value plus one; for example, retry 0 becomes 1,
		// which still allows one requeue in onPostExecute.
		downloadInfo.retryCount = retry;
		downloadInfo.retryCount++;
		SharedPreferences prefs = owner.context.getSharedPreferences("ad_retry"
				+ downloadInfo.id, Context.MODE_PRIVATE);
		prefs.edit().putInt("retry", downloadInfo.retryCount).commit();

		prefs = owner.context.getSharedPreferences("run_task",
				Context.MODE_PRIVATE);
		// run_task holds one running id under the empty key. A different stored id gets its
		// notification cancelled, and an empty slot takes this id; a differing stored id is left
		// in place.
		int oldId = prefs.getInt("", -1);
		Logger.log("DownloadService.DownTask.DownTask(runid id)" + oldId + " "
				+ runId + " url:" + url);
		if (oldId != -1) {
			if (oldId != runId) {
				owner.cancelNotification(oldId);
			}
		} else {
			prefs.edit().putInt("", runId).commit();
		}
	}

	@Override
	protected String doInBackground(String... params) {
		Logger.log("DownloadService.DownTask.doInBackground(kaishi)");
		RandomAccessFile tmpFile = null;
		if (url == null || url.length() < 1)
			return "fail_url";

		// apkName keeps the leading slash, so .../app.apk gives /app.apk, and File(parent, child)
		// joins it under sdPath.
		String apkName = url.substring(url.lastIndexOf('/'));
		long apkLength = -1;
		File sdPath;
		String sdState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdState)) {
			sdPath = Environment.getExternalStorageDirectory();
		}else{
			sdPath = owner.context.getFilesDir();
		}
		File tmpApk = new File(sdPath, apkName+"_tmp");
		File apkFile = new File(sdPath, apkName);
		int index = 0;
		// available() on a fresh stream is taken as the bytes already on disk, which becomes the
		// resume offset.
		if (tmpApk.exists()) {
			try (FileInputStream in = new FileInputStream(tmpApk)) {
				index = in.available();
			}catch (FileNotFoundException e) {
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			}
		}else if (apkFile.exists()) {
			try (FileInputStream in = new FileInputStream(apkFile)) {
				index = in.available();
				SharedPreferences prefs = owner.context
						.getSharedPreferences("ad_retry"
								+ downloadInfo.id, Context.MODE_PRIVATE);
				prefs.edit().putInt("retry", 0).commit();
				apkLength = prefs.getLong("apk_length", -1);
			}catch (FileNotFoundException e) {
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			}
			if (apkLength > 0 && index == apkLength) {
				owner.url = apkFile.getPath();
				return "ok_local";
			}else{
				apkFile.delete();
				index = 0;
			}
		}else {
			// A click is counted only for downloads that start from nothing, under the install
			// type saved for this ad's infoKey, or -1 if none is saved.
			needsInstall = true;
			SharedPreferences typePrefs = owner.context
					.getSharedPreferences("install_type", Context.MODE_PRIVATE);
			int type = typePrefs.getInt(downloadInfo.infoKey, -1);
			StatsDbHelper.forType(owner.context, type)
					.incrementClickAsync(downloadInfo.id);
		}

		StringBuffer query = new StringBuffer();
		query.append("" + KitPaths.getBaseUrl() + "&");
		query.append("imei=" + AppUtils.getImei(owner.context) + "&");
		query.append("appkey=" + AppUtils.getAppKey(owner.context));
		// The query is never empty at this point, so the tracking parameters are always appended
		// after a question mark.
		if(query.length() != 0){
			url += "?"+query.toString().trim();
		}
		
		Logger.log(false, "get app url = " + url);
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);
		try {
			// With an offset of 0 a new empty temp file is created, and the full body is
			// requested.
			if (index == 0) {
				tmpApk.createNewFile();
			}else {
				// resume the partial download from the end of the temp file
				request.addHeader("Range", "bytes=" + index + "-");
			}
			HttpResponse response = httpclient.execute(request);
			int status = response.getStatusLine().getStatusCode();
			if (status == 200) {
				// the whole file came back: write it from the start
				index = 0;
			}else if (status != 206) {
				// Any status other than 200 or 206 becomes an IOException, which the catch below
				// turns into "fail".
				throw new IOException("HTTP " + status);
			}
			HttpEntity entity = response.getEntity();
			InputStream stream = entity.getContent();
			if (stream != null) {
				tmpFile = new RandomAccessFile(tmpApk, "rw");
				tmpFile.seek(index);
				byte[] buf = new byte[10 * 1024];
				int count = 0;
				// Total is the offset plus the body length; for example, 4000 bytes on disk plus a
				// 6000-byte 206 body gives 10000.
				long total = index + entity.getContentLength();
				// apk_length is saved only when a download starts at 0, so it holds the full file
				// size that the local-reuse branch checks.
				if(index == 0){
					SharedPreferences prefs = owner.context
							.getSharedPreferences("ad_retry"
									+ downloadInfo.id, Context.MODE_PRIVATE);
					prefs.edit().putLong("apk_length", total).commit();
				}
				long t1 = System.currentTimeMillis();
				int lastPercent = 0;
				while ((count = stream.read(buf)) != -1) {
					tmpFile.write(buf, 0, count);
					index += count;
					long t2 = System.currentTimeMillis();
					// Progress is published at most about every 300 ms and only when the whole
					// percent rises; for example, 5,120,000 of 10,240,000 bytes gives 50%.
					if (t2 - t1 > 300) {
						double rate = 1.0 * index / total;
						int percent = (int) (100 * rate);
						if (percent > lastPercent) {
							publishProgress(percent + "%");
							lastPercent = percent;
							t1 = t2;
						}else {
							t1 = t2;
						}
					}
				}
			}
			entity.consumeContent();
			if (tmpFile != null)
				tmpFile.close();
			// The file takes its final name only after the whole body is written, and owner.url
			// then points the installer at it.
			tmpApk.renameTo(apkFile);
			owner.url = apkFile.getPath();
		}catch (ClientProtocolException e) {
			e.printStackTrace();
			owner.cancelNotification(runId);
			return "fail";
		}catch (IOException e) {
			e.printStackTrace();
			owner.cancelNotification(runId);
			return "fail";
		}catch (Exception e) {
			e.printStackTrace();
			owner.cancelNotification(runId);
			return "fail";
		}finally {
			try {
				if (tmpFile != null)
					tmpFile.close();
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	@Override
	protected void onPreExecute() {}

	@Override
	protected void onPostExecute(String result) {
		// Runs on the main thread and removes this item from the queue before deciding whether to
		// requeue it.
		owner.cancelNotification(runId);
		if (DownloadService.taskQueue != null) {
			DownloadService.taskQueue.remove(downloadInfo);
		}

		if (result.equals("") || result.equals("ok_local")) {
			Logger.log("下载已经完成");
			String sdState = Environment.getExternalStorageState();
			// Without mounted external storage the APK sits in the app's private files directory,
			// so chmod widens permissions for the installer to read it.
			if (!Environment.MEDIA_MOUNTED.equals(sdState)) {
				AppUtils.runCommand(new String[] { "chmod", "705",
						owner.context.getFilesDir().getPath() });
				AppUtils.runCommand(new String[] { "chmod", "604",
						owner.url });
			}
			// FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the owner's context,
			// which onCancelled treats as a Service.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Uri uri = Uri.fromFile(new File(owner.url));
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			owner.context.startActivity(intent);
			running = false;
			ActionDbHelper db = ActionDbHelper.open(owner.context, "ad_action.db");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("dowload_state", "1");
			db.updateFields(runId + "", params);
			SharedPreferences prefs = owner.context.getSharedPreferences(
					"ad_retry" + downloadInfo.id, Context.MODE_PRIVATE);
			prefs.edit().putInt("retry", 0).commit();
			prefs = owner.context.getSharedPreferences("run_task",
					Context.MODE_PRIVATE);
			prefs.edit().clear().commit();
			if (result.equals("")) {
				if (needsInstall) {
					prefs = owner.context.getSharedPreferences("install_type",
							Context.MODE_PRIVATE);
					int type = prefs.getInt(downloadInfo.infoKey, -1);
					// After a fresh download the install type is copied to infoKey plus "@", and a
					// download is counted; a local reuse reports nothing.
					prefs.edit().putInt(downloadInfo.infoKey + "@", type)
							.commit();
					StatsDbHelper.forType(owner.context, type)
							.incrementDownloadAsync(downloadInfo.id);
					Logger.log("@DownloadService.DownTask.onPostExecute(run end)"
							+ downloadInfo.infoKey + " " + type);
				}
			}else{
				Logger.log("DownloadService.DownTask.onPostExecute(本地下载不上报)");
			}
		}else {
			Toast.makeText(owner.context, "", Toast.LENGTH_LONG).show();
			if (result.equals("fail_url")) {
				Logger.log("DownloadService.DownTask.onPostExecute(无效的下载地址 )"
						+ "url=" + url);
			}else {
				Logger.log("DownloadService.DownTask.onPostExecute(重试次数)"
						+ downloadInfo.retryCount);
				// Requeues at most once: a retryCount of 1 (caller passed 0) is offered again,
				// while 2 or more is dropped.
				if (downloadInfo.retryCount < 2
						&& DownloadService.taskQueue != null) {
					DownloadService.taskQueue.offer(downloadInfo);
				}
			}
		}
		DownloadService.stopIfIdle(owner.context);
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		owner.showNotification(runId, progress[0], appName, channel);
	}

	@Override
	protected void onCancelled() {
		((Service) owner.context).stopSelf();
		owner.cancelNotification(runId);
		running = false;
	}

}
