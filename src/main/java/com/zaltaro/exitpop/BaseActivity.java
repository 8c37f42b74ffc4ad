/*
 * Holds what the exit and start popups share: ad switches read from the KitUpdater preferences, an
 * ad list written to and read back from the addata file, icon and picture loading through a memory
 * cache and a two-thread pool, and the hand-off of downloads to DownloadService. inflateImage
 * shows a cached bitmap at once and queues a load otherwise. After onDestroy has shut the pool, a
 * cache miss there is rejected by the executor.
 */
package com.zaltaro.exitpop;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.kit.update.KitUpdater;
import com.zaltaro.exitpop.adapter.LikeGridAdapter;
import com.zaltaro.exitpop.cache.CacheManager;
import com.zaltaro.exitpop.cache.ImageExecutor;
import com.zaltaro.exitpop.cache.ImageRequest;
import com.zaltaro.exitpop.data.ActionDbHelper;
import com.zaltaro.exitpop.data.AppUtils;
import com.zaltaro.exitpop.data.FileSaver;
import com.zaltaro.exitpop.data.Logger;
import com.zaltaro.exitpop.request.AdItem;
import com.zaltaro.exitpop.request.AdResponse;
import com.zaltaro.exitpop.request.AppConfig;
import com.zaltaro.exitpop.request.AppListParser;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 退出弹窗和启动弹窗的公共部分：配置、广告数据、图片和下载
 */
public class BaseActivity {
	public Context context;
	public SharedPreferences prefs;
	public int page = 1;
	public Dialog dialog;
	public boolean showing;
	public LikeGridAdapter adapter;
	public AdResponse adData;
	public CacheManager imageCache;
	/**
	 * One pool per popup object, created with it and shut down by onDestroy.
	 */
	ImageExecutor imageExecutor = new ImageExecutor();

	public BaseActivity(Context context) {
		this.context = context;
		// The same preference store the static checks read, so values written by saveConfig are
		// what isStatusOpen and isTypeOpen see.
		prefs = KitUpdater.getPrefs(context);
		imageCache = new CacheManager(context);
	}

	/**
	 * Defaults to false, so no ad type counts as open until a config has been saved.
	 */
	public static boolean isStatusOpen(Context context) {
		return KitUpdater.getPrefs(context).getBoolean("ad_status", false);
	}

	public static boolean isTypeOpen(Context context, String type) {
		// Wrapping in commas matches whole entries only: with "1,12" stored, type "2" is not found
		// in ",1,12," but type "12" is.
		String types = "," + KitUpdater.getPrefs(context).getString("ad_types", "") + ",";
		return types.contains("," + type + ",");
	}

	/**
	 * Type 1 needs both the master switch and its own entry.
	 */
	boolean hasType1() {
		return isStatusOpen(context) && isTypeOpen(context, "1");
	}

	/**
	 * Either type 2 or type 3 is enough, still behind the master switch.
	 */
	boolean hasType2Or3() {
		return isStatusOpen(context) && (isTypeOpen(context, "2") || isTypeOpen(context, "3"));
	}

	void saveConfig(AppConfig config) {
		// commit writes synchronously, so a check made right after sees the new values.
		prefs.edit().putBoolean("ad_status", config.status).putString("ad_types", config.types).commit();
	}

	boolean isUpdateDue() {
		return isUpdateDue(prefs);
	}

	/**
	 * 配置有变化，或进入新的小时，则需要更新广告
	 */
	static boolean isUpdateDue(SharedPreferences prefs) {
		// -1 never equals an hour of 0 to 23, so a store with no saved hour is always due.
		int lastHour = prefs.getInt("hour", -1);
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// change defaults to true and is only read here, so while it holds true every call is due;
		// e.g. saved hour 9, now 10, change false gives true, and a second call at 10:30 gives
		// false.
		if (prefs.getBoolean("change", true) || lastHour != hour) {
			Logger.log("BaseActivity.isUpdate() 超过设定时间 启动更新");
			// Storing the hour is a side effect of the check, so the first call in a new hour uses
			// up that hour.
			prefs.edit().putInt("hour", hour).commit();
			return true;
		}
		return false;
	}

	/**
	 * 读取保存的广告列表
	 */
	boolean loadAdData(boolean needLoadIcon) {
		try {
			// Reads the file named addata in the app's files directory.
			String data = AppUtils.readFileText(context.getFilesDir() + "/addata");
			// Only JSONException is caught; on it, or on an empty list, adData and adapter keep
			// their old values and false is returned.
			AdResponse saved = (AdResponse) new AppListParser().parse(context, data);
			if (saved.items != null && saved.items.length >= 1) {
				adData = saved;
				// A new adapter over the loaded list, so every check mark starts cleared.
				adapter = new LikeGridAdapter(this, adData);
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	void saveAdList() {
		saveAdList(context, adData);
	}

	/**
	 * 以 getAds.php 的格式保存广告列表，供 loadAdData 读回
	 */
	static void saveAdList(Context context, AdResponse data) {
		try {
			// Each item becomes one JSON object of its fields; data.items must not be null, since
			// the loop would throw NullPointerException, which the JSONException catch does not
			// cover.
			JSONArray list = new JSONArray();
			for (AdItem item : data.items) {
				list.put(new JSONObject().put("", item.id).put("name", item.name).put("icon", item.icon)
						.put("intro", item.intro).put("package", item.packageName).put("appurl", item.appUrl)
						.put("bigpic", item.bigPic));
			}
			// The item count goes in as a string; e.g. three items give "3".
			JSONObject saved = new JSONObject().put("", list).put("size", String.valueOf(data.items.length));
			FileSaver.saveString(context, "addata", saved.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 记下广告类型，保存下载任务并交给 DownloadService
	 */
	public void startDown(AdItem item, int type) {
		// Keyed by package name, so a later startDown for the same package overwrites its type.
		context.getSharedPreferences("install_type", Context.MODE_PRIVATE).edit().putInt(item.packageName, type)
				.commit();
		// Saved in ad_action.db before the service starts, because DownloadService.onStartCommand
		// looks the pending task up there by id.
		ActionDbHelper.open(context, "ad_action.db").saveTask(item);
		Intent intent = new Intent(context, DownloadService.class);
		// Only the id travels in the Intent; everything else comes from the database.
		intent.putExtra("id", item.id);
		context.startService(intent);
	}

	public void onStop() {
		showing = false;
	}

	public void onDestroy() {
		// shutdownNow interrupts running loads and drops queued ones.
		imageExecutor.shutdown();
	}

	public void inflateImage(String imgUrl, View imageView) {
		// No listener, defBG true and level 0, the lowest priority any caller here uses.
		inflateImage(imgUrl, imageView, null, true, 0);
	}

	public void inflateImage(String imgUrl, View v, BitmapDecodeListener listener, boolean defBG, int level) {
		// A null or empty URL is logged and the view is left untouched, old picture and tag
		// included.
		if (imgUrl == null || imgUrl.equals("")) {
			Logger.error("inflateimage imgurl=null");
			return;
		}
		// The view is tagged with the URL, and the same URL is passed as the loader's tag.
		v.setTag(imgUrl);
		// Requests match by URL only, so the current time here does not affect the cache lookup.
		ImageRequest request = new ImageRequest(imgUrl, System.currentTimeMillis());
		ImageLoader loader = new ImageLoader(this, imgUrl, request, v, imgUrl, defBG, listener);
		loader.defaultBitmap = imageCache.getMemoryBitmap(request);
		// On a hit the handler runs at once on the calling thread, without a looper round; on a
		// miss the view's old bitmap is cleared first and v must be an ImageView, or the cast
		// throws.
		if (loader.defaultBitmap != null) {
			loader.handler.handleMessage(new Message());
		} else {
			((ImageView) v).setImageBitmap(null);
			// Higher levels are taken from the queue first.
			imageExecutor.execute(loader, level);
		}
	}
}
