/*
 * Runs an ad popup as a floating system-alert window, kept as one instance reached through
 * getInstance. onStartCommand calls initFloat, which either requests ads with AdDataCallback2 or
 * starts AdLoadThread. The callback then calls startPreload and showFloat, whose handler message
 * runs createFloat to build the views, add them to the WindowManager and log daily stats. The
 * float_is_show preference stops a second window: it is set when loading or building starts and
 * cleared on close, error toasts, redelivery and onDestroy. Adapters and window objects are static
 * and shared.
 */
package com.zaltaro.exitpop;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.PixelFormat;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kit.update.KitUpdater;
import com.zaltaro.exitpop.adapter.AdListAdapter;
import com.zaltaro.exitpop.cache.CacheManager;
import com.zaltaro.exitpop.cache.ImageExecutor;
import com.zaltaro.exitpop.cache.ImageRequest;
import com.zaltaro.exitpop.cache.LoadTask;
import com.zaltaro.exitpop.data.AppUtils;
import com.zaltaro.exitpop.data.Logger;
import com.zaltaro.exitpop.data.StatsDbHelper;
import com.zaltaro.exitpop.request.AdCallback;
import com.zaltaro.exitpop.request.AdResponse;
import com.zaltaro.exitpop.request.AppListParser;
import com.zaltaro.exitpop.request.HttpClient3;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;

public class FloatService extends BaseFloatService implements View.OnClickListener {
	
	LinearLayout rootLayout;
	/**
	 * Next ad page to request. AdDataCallback2 increments it before each follow-up fetch, and
	 * GameTabListener sends its current value.
	 */
	protected int page = 1;
	/**
	 * Holds the list merged from all pages fetched so far, or the list read back by loadData.
	 */
	protected AdResponse adData;
	protected SharedPreferences prefs;
	
	RelativeLayout frontLayout;
	ImageView frontImage;
	GridView appGrid;
	GridView gameGrid;
	boolean expanded;
	
	float touchStartX;
	float touchStartY;
	int lastState;
	
	/**
	 * offsetY is subtracted from floatY in updateFloatPosition to give the window's y.
	 */
	float offsetX;
	float offsetY;
	float floatX;
	float floatY;
	protected int tabState; //0没数据，1请求中，2有数据
	public CacheManager imageCache;
	public ImageExecutor imageExecutor;
	/**
	 * The handler is created with the instance, so window and toast work runs on the thread that
	 * created the service.
	 */
	public Handler handler = new FloatHandler(this);
	AdCallback adCallback = new AdDataCallback2(this);
	AdCallback gameAdCallback = new AdLoadCallback(this);
	
	/**
	 * Sends what = -1, so FloatHandler clears float_is_show before showing the text. It can be
	 * called from any thread.
	 */
	void showToast(String toast) {
		final Message msg = handler.obtainMessage();
		msg.what = -1;
		msg.obj = toast;
		handler.sendMessage(msg);
	}
	
	/**
	 * Creates the instance on the first call and returns the same one afterwards; later context
	 * arguments are ignored.
	 */
	public static FloatService getInstance(Context context) {
		if (ActivityHolder.instance == null) {
			ActivityHolder.instance = new FloatService(context);
		}
		return ActivityHolder.instance;
	}
	
	/**
	 * These are static so a built adapter survives across instances. initFloat shows the window at
	 * once when appAdapter is already set.
	 */
	protected static AdListAdapter appAdapter;
	protected static AdListAdapter gameAdapter;
	public static float density;
	public static View floatView;
	public static LayoutParams layoutParams = null;
	public static WindowManager windowManager = null;
	
	private int screenWidth;
	
	private FloatService(Context context){
		super(context);
		Logger.log("FloatService.onCreate(bat)");
	}
	
	/**
	 * Posts message 1 so createFloat runs on the handler's thread, then clears the change
	 * preference.
	 */
	final void showFloat() {
		Message msg = handler.obtainMessage();
		msg.what = 1;
		handler.sendMessage(msg);
		KitUpdater.getPrefs(context).edit().putBoolean("change", false).commit();
	}
	
	private void initFloat() {
		prefs = KitUpdater.getPrefs(context);
		// Returns early when a window is already marked as shown, so repeated start commands do
		// not stack windows.
		boolean isShowing = prefs.getBoolean("float_is_show", false);
		Logger.log("FloatService.init()" + this + " "+isShowing);
		if(isShowing){
			Logger.log("FloatService.init(已经显示悬浮窗)");
			return;
		}
		// isTypeOpen must report type 4 as open, or nothing is loaded or shown.
		if(!isTypeOpen(context, "4")){
			return;
		}
		// Marked as shown before any loading, so a second start command arriving meanwhile stops
		// at the check above.
		prefs.edit().putBoolean("float_is_show", true).commit();
		if(appAdapter != null){
			showFloat();
			return;
		}
		int closedTypes = 0;
		if(!isTypeOpen(context, "1")){
			closedTypes += 1;
		}
		if(!isTypeOpen(context, "2")){
			closedTypes += 1;
		}
		if(!isTypeOpen(context, "3")){
			closedTypes += 1;
		}
		boolean use = false;
		// request new ads only when none of types 1-3 is open
		if(closedTypes == 3 && shouldUpdate()){
			long current = System.currentTimeMillis();
			// Example: a last fetch 3000 ms ago gives duration 3000, which is not over 5000, so
			// AdLoadThread runs instead. A missing timestamp reads as 0, which makes duration the
			// full clock value and allows the request.
			long getTime = prefs.getLong("getadtime", 0);
			long duration = current - getTime;
			if(duration == 0 || duration > 5000){
				use = true;
			}
		}
		if(use){
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("page", page+"");
			params.put("type", "float");
			HttpClient3.request(context, "http://api.adhost.example:8001/getAds.php", params, adCallback);
		}else{
			new AdLoadThread(this).start();
		}
	}

	
	final void updateFloatPosition() {
		// Moves the window only for vertical moves of more than 2 px from the touch start. The new
		// y is floatY - offsetY, for example 300 - 40 = 260. If the update throws, the view is
		// removed.
		if(Math.abs(floatY - touchStartY) > 2) {
			layoutParams.y = (int) (floatY - offsetY);
			try{
				windowManager.updateViewLayout(floatView, layoutParams); //刷新显示
			}catch(Exception e){
				e.printStackTrace();
				windowManager.removeView(floatView);
			}
		}
	}
	
	final void refreshFloat() {
		try{
			windowManager.updateViewLayout(floatView, layoutParams);
		}catch(Exception e){
			e.printStackTrace();
			windowManager.removeView(floatView);
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.log("FloatService.onStartCommand(==========)"+flags+" "+startId);
		int ret = Service.START_REDELIVER_INTENT;
		// On redelivery a previous run may have left float_is_show true, which would make
		// initFloat return early, so the flag is reset first.
		if(flags == Service.START_FLAG_REDELIVERY || flags == (Service.START_FLAG_REDELIVERY | Service.START_FLAG_RETRY)){
			if(prefs == null){
				prefs = KitUpdater.getPrefs(context);
			}
			prefs.edit().putBoolean("float_is_show", false).commit();
		}
		// Without network nothing is loaded, and START_NOT_STICKY keeps the system from recreating
		// the service just to redeliver this intent.
		if(!AppUtils.isNetworkAvailable(context)){
			Logger.log("FloatService.onStartCommand(没有网络连接)");
			ret = Service.START_NOT_STICKY;
		}else{
			initFloat();
		}
		return ret;
	}
	
	@Override
	public void onCreate() {
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Logger.log("FloatService.onStart()");
	}
	
	public void inflateImage(String imgUrl, View imageView) {
		inflateImage(imgUrl, imageView, null, true, 0);
	}

	public void inflateImage(final String imgUrl, final View v, BitmapDecodeListener listener, boolean defBG, int level) {
		if (imgUrl == null || imgUrl.equals("")) {
			Logger.error("inflateimage imgurl=null");
			return;
		}
		try {
			// The tag records which URL the view wants. ImageLoadHandler2 compares against it to
			// drop results for views that have since been reused.
			v.setTag(imgUrl);
			ImageRequest imageReq = new ImageRequest(imgUrl, System.currentTimeMillis());
			final Bitmap b = imageCache.getMemoryBitmap(imageReq);
			if (b != null) {
				if (!b.isRecycled()) {
					((ImageView) v).setImageBitmap(b);
					((ImageView) v).setBackgroundDrawable(null);

					if (imageCache != null && listener != null) {
						Options options = new Options();
						options.inJustDecodeBounds = true;
						// Only the URL's last path segment names the cached file, so a/b.png reads
						// <picsDir>b.png_pic. A bounds-only decode reads the size without pixels,
						// and a zero size means there is no usable file, so the listener is
						// skipped.
						String name = imgUrl.substring(imgUrl.lastIndexOf("/") + 1);
						BitmapFactory.decodeFile(imageCache.getPicsDir() + name + "_pic", options);
						if(options.outHeight == 0 || options.outWidth == 0){
							return;
						}
						listener.onDecoded(options);
					}
					return;
				}
			} else {
				((ImageView) v).setImageBitmap(null);
			}

			// On a miss or a recycled bitmap, ImageLoadTask loads the image on the executor at the
			// given priority level. A miss also clears the old image first.
			LoadTask task = new ImageLoadTask(this, imgUrl, imageReq, v, imgUrl, defBG, listener);
			imageExecutor.execute(task, level);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("Error --> BaseActivity.inflateImage(): e = " + e.toString());
		}
	}

	protected boolean loadData(boolean needLoadIcon) {
		boolean loaded = false;
		String data = null;
		try {
			AppListParser parser = new AppListParser();
			// Reads the saved ad list from the app's files directory. Any read or parse failure is
			// printed and the method returns false.
			data = AppUtils.readFileText(context.getFilesDir()+"/addata");
			adData = (AdResponse) parser.parse(context, data);
			// adData is replaced even when the list is empty, but the adapter is built and true
			// returned only when there is at least one item.
			if (adData.items != null && adData.items.length >= 1) {
				appAdapter = new AdListAdapter(this, adData);
				appAdapter.notifyDataSetChanged();
				loaded = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.log("FloatService.dataLoad2SDCard()" + loaded);
		return loaded;
	}
	
	
	@Override
	public void onDestroy() {
		if(prefs == null){
			prefs = KitUpdater.getPrefs(context);
		}
		// Cleared first so the next start command can create the window again.
		prefs.edit().putBoolean("float_is_show", false).commit();
		Logger.log("FloatService.onDestroy()" + windowManager);
		
		// Only a created window has state to tear down. Its last x and y are saved so createFloat
		// reopens it at the same place.
		if(windowManager != null) {
			windowManager.removeView(floatView);
			windowManager = null;
			prefs.edit().putInt("x", layoutParams.x).commit();
			prefs.edit().putInt("y", layoutParams.y).commit();
			if(imageExecutor != null) {
				imageExecutor.shutdown();
			}
			if(imageCache != null) {
				imageCache = null;
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v == rootLayout){
			Toast.makeText(context, "floatservice on clikc 123", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	protected void startPreload(){
		AdSaveThread thread = new AdSaveThread(this);
        thread.start();
	}

	public View createContentView(Context ctx) {
		this.rootLayout = new LinearLayout(ctx);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		this.rootLayout.setLayoutParams(params);
		// 0xffffff has zero alpha, so the root background is transparent.
		this.rootLayout.setBackgroundColor(0xffffff);
		this.rootLayout.setGravity(Gravity.CENTER_VERTICAL);

		//第一个子项，展开后的布局
		this.frontLayout = new RelativeLayout(ctx);
		LinearLayout.LayoutParams frontParams = new LinearLayout.LayoutParams(
				screenWidth-120, (int) (screenWidth*0.7));
		this.frontLayout.setLayoutParams(frontParams);
		AppUtils.setBackgroundFromAssets(ctx, frontLayout, "front_bg.9.png");
		// Starts hidden; expand and collapse swap it with the icon added below.
		this.frontLayout.setVisibility(View.GONE);
		rootLayout.addView(this.frontLayout);
		// Must follow the frontLayout assignment, because buildViews adds its children to it.
		buildViews(ctx);
		
		//第二个子项，默认的缩略图标
		this.frontImage = new ImageView(ctx);
		LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		this.frontImage.setLayoutParams(ivParams);
		AppUtils.setBackgroundAsset(ctx, frontImage, "front0.png");
		this.frontImage.setOnClickListener(new OnHomeClickListener(this));
		this.frontImage.setOnTouchListener(new OnDragTouchListener(this));
		rootLayout.addView(this.frontImage);
		
		return rootLayout;
	}
	
	public void createFloat() {
		boolean isShowing = prefs.getBoolean("float_is_show", false);
		Logger.log("FloatService.createFloat(=========)" + windowManager + " "+isShowing);
		// windowManager is null until the first window is built and again after onDestroy. This
		// block therefore runs once per window, and later calls do nothing.
		if(windowManager == null) {
			
			imageCache = new CacheManager(context);
			imageExecutor = new ImageExecutor();
			prefs.edit().putBoolean("float_is_show", true).commit();
			windowManager = (WindowManager) context.getSystemService(Service.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(metrics);
			density = metrics.density;
			
			// Set before createContentView, because the panel size depends on it.
			screenWidth = windowManager.getDefaultDisplay().getWidth();
			
			floatView = createContentView(context);

			layoutParams = new LayoutParams();
			// Restores the position saved by onDestroy. 0,0 is the top-left corner under the
			// LEFT|TOP gravity set below.
			layoutParams.x = prefs.getInt("x", 0);
			layoutParams.y = prefs.getInt("y", 0);
			floatX = layoutParams.x;
			floatY = layoutParams.y;
			
			layoutParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
			
			// The window never takes focus, so key input keeps going to the app underneath.
			layoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
			layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
			layoutParams.width = LayoutParams.WRAP_CONTENT;
			layoutParams.height = LayoutParams.WRAP_CONTENT;
			layoutParams.format = PixelFormat.RGBA_8888;
			
			windowManager.addView(floatView, layoutParams);
			refreshFloat();
			// Logs the shown items, at most once per day.
			reportDailyStats();
		}
	}

	public void buildViews(Context ctx) {

		ImageView closeBt = new ImageView(ctx);

		closeBt.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);

		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		closeParams.setMargins(0, 15, 15, 5);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		closeBt.setLayoutParams(closeParams);
		closeBt.setOnClickListener(new OnCloseClickListener(this));
		this.frontLayout.addView(closeBt);		
		
		LinearLayout tabLayout = new LinearLayout(ctx);
		RelativeLayout.LayoutParams tabParams = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
				tabParams.setMargins(0, 15, 80, 5);
				tabParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// The ids 1008 and 1007 let the grid container be placed below the tab row and above the
		// close text.
		tabLayout.setId(1008);
		tabLayout.setLayoutParams(tabParams);
		
		// Weight 1 on both buttons splits the row width evenly between the two tabs.
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		buttonParams.leftMargin = 5;
		buttonParams.rightMargin = 5;
		final Button gameButton = new Button(ctx);
		final Button appButton = new Button(ctx);
		appButton.setLayoutParams(buttonParams);
		appButton.setText("应用推荐");
		appButton.setTextSize(16);
		appButton.setMinimumWidth(4);
		appButton.setTextColor(Color.WHITE);
		AppUtils.setBackgroundAsset(ctx, appButton, "tab_but_selected.png");
		appButton.setOnClickListener(new OnTabClickListener(this, ctx, appButton, gameButton));
		tabLayout.addView(appButton);
		
		gameButton.setLayoutParams(buttonParams);
		gameButton.setText("游戏推荐");
		gameButton.setTextSize(16);
		gameButton.setMinimumWidth(4);
		gameButton.setTextColor(Color.WHITE);
		AppUtils.setBackgroundAsset(ctx, gameButton, "tab_but_normal.png");
		gameButton.setOnClickListener(new GameTabListener(this, ctx, appButton, gameButton));
		tabLayout.addView(gameButton);
		
		this.frontLayout.addView(tabLayout);
		
		
		TextView closeView = new TextView(ctx);
		closeView.setId(1007);
		RelativeLayout.LayoutParams closeViewParams = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		closeViewParams.setMargins(0, 5, 0, 15);
		closeViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		closeViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		closeView.setLayoutParams(closeViewParams);
		closeView.setText("关闭");
		closeView.setTextSize(20);
		closeView.setTextColor(0xaaffffff);
		closeView.setOnClickListener(new CloseListener(this, ctx));
		this.frontLayout.addView(closeView);

		LinearLayout gridContainerLayout = new LinearLayout(ctx);
		RelativeLayout.LayoutParams gridParams = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		gridParams.topMargin = 5;
		gridParams.bottomMargin = 5;
		gridParams.addRule(RelativeLayout.ABOVE, closeView.getId());
		gridParams.addRule(RelativeLayout.BELOW, tabLayout.getId());
		
		gridContainerLayout.setLayoutParams(gridParams);
		gridContainerLayout.setPadding(5, 5, 5, 5);
		this.frontLayout.addView(gridContainerLayout);
		
		appGrid = new GridView(ctx);
		appGrid.setId(1006);
		appGrid.setCacheColorHint(0);
		appGrid.setSelector(new ColorDrawable(0xff00));
		appGrid.setGravity(Gravity.CENTER_HORIZONTAL);
		// The app grid takes whatever appAdapter is set when the panel is built. The game grid
		// gets its adapter later through handler message 2.
		appGrid.setAdapter(appAdapter);
		appGrid.setBackgroundColor(0xee1100);
		appGrid.setNumColumns(4);
		gridContainerLayout.addView(appGrid);
		
		gameGrid = new GridView(ctx);
		gameGrid.setId(1006);
		gameGrid.setVisibility(View.GONE);
		gameGrid.setCacheColorHint(0);
		gameGrid.setSelector(new ColorDrawable(0xff00));
		gameGrid.setGravity(Gravity.CENTER_HORIZONTAL);
		gameGrid.setBackgroundColor(255<<16);
		gameGrid.setNumColumns(4);
		gridContainerLayout.addView(gameGrid);
	}
	
	public void reportDailyStats() {
		// Nothing is logged unless both the data and the adapter have at least one item.
		if(adData == null || adData.items == null || adData.items.length < 1) {
			return;
		}
		
		if(appAdapter == null || appAdapter.getCount() < 1) {
			return;
		}
		
		int now = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		int daily = prefs.getInt("float_statistics_day", -1);
		// Runs once per day of year, and the stored day is updated before logging. For example,
		// day 45 stored and today 46 triggers one pass over appAdapter.getCount() items.
		if(daily == -1 || daily != now) {
			prefs.edit().putInt("float_statistics_day", now).commit();
			int count = appAdapter.getCount();
			StatsDbHelper statsDB = StatsDbHelper.forType(context,
					4);
			for(int i = 0; i < count; i++) {
				statsDB.logInsert(adData.items[i]);
			}
		}
	}
	
	protected boolean shouldUpdate() {
		return BaseActivity.isUpdateDue(prefs);
	}
	
	/**
	 * Opens the panel and hides the icon; collapse reverses both and restores front0.png.
	 */
	public void expand() {
		expanded = true;
		frontLayout.setVisibility(View.VISIBLE);
		AppUtils.setBackgroundAsset(context, frontImage, "front1.png");
		frontImage.setVisibility(View.GONE);
	}
	
	public void collapse() {
		expanded = false;
		frontLayout.setVisibility(View.GONE);
		AppUtils.setBackgroundAsset(context, frontImage, "front0.png");
		frontImage.setVisibility(View.VISIBLE);
	}

	public Context getContext() {
		return context;
	}

}
