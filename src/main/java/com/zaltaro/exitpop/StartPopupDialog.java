/*
 * Drives an ad popup. checkUpdate fetches the app config, ConfigCallback then calls
 * scheduleAdLoad, and the messages posted to handler move the flow from loading ads to showing the
 * dialog or an error toast. The ad list in adData is shown either as a swipeable gallery with a
 * delayed close button and dot indicator (mode 0) or as a list under a title bar (mode 1). The
 * listener and callback fields each hold this instance, so every event routes back into these
 * methods; showDialog needs adData and adapter set beforehand.
 */
package com.zaltaro.exitpop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kit.update.KitUpdater;
import com.zaltaro.exitpop.adapter.ImageAdapter;
import com.zaltaro.exitpop.data.AppUtils;
import com.zaltaro.exitpop.data.FlowGallery;
import com.zaltaro.exitpop.data.Logger;
import com.zaltaro.exitpop.request.AdCallback;
import com.zaltaro.exitpop.request.AdItem;
import com.zaltaro.exitpop.request.HttpClient3;

import java.io.File;

/**
 * 弹出对话框
 */

public class StartPopupDialog extends BaseActivity{


	/**
	 * This is the gallery dialog's bottom dot indicator. It is created in showGalleryDialog and
	 * redrawn through loadPointIndicator whenever the selection changes.
	 */
	ImageView pointImage;
	/**
	 * This is the gallery dialog's close button, which CloseButtonHandler reveals. The list dialog
	 * builds its own local button instead.
	 */
	Button closeButton;
	/**
	 * Chooses the list dialog's title. showDialog sets it to false once any ad's APK is found on
	 * external storage, and nothing here sets it back to true.
	 */
	private boolean isRecommend=true;
	/**
	 * Read by showDialog, ItemClickListener and ShowListener; any value other than 0 or 1 makes
	 * showDialog show nothing.
	 */
	public int mode=0;//0=画廊对话框，1=列表对话框

	public StartPopupDialog(Context ct){
			super(ct);
	}
	
	/**
	 * Cancelling fires CancelListener, which runs onStop and onDestroy. The dialog must already
	 * exist, so this only works after a dialog has been shown.
	 */
	public void closeAd() {
		Logger.log("StartpopupsActivity.closeAD()");
		dialog.cancel();
		Logger.log("com.zaltaro.exitpop.StartpopupsActivity.showDialog().(点击关闭按钮)");
	}

	/**
	 * Handler，用于刷新界面
	 */
	public Handler handler = new PopupHandler(this);
	/**
	 * 获取广告Job的回调接口<br>
	 */
	AdCallback adCallback = new AdDataCallback(this);

	
/**
 * Draws total dots side by side on a translucent white bitmap and highlights the one at index.
 * Each slot is the selected image's width plus 10 px, the first dot starts one dot-width in, and
 * every dot sits 5 px from the top. For example, with 20 px dots and total 3, the bitmap is 120 px
 * wide and 30 px tall, with dots at x = 20, 50 and 80.
 */
final Bitmap createPointStrip(int total, int index, Context context, String normalStrip, String selectedStrip, int densityDpi) {
	Canvas canvas = new Canvas();
	Bitmap normal = AppUtils.loadScaledBitmap(context, normalStrip);
	Bitmap selected = AppUtils.loadScaledBitmap(context, selectedStrip);
	int stripWidth = selected.getWidth();
	int padding = 10;
	
	Bitmap bar = Bitmap.createBitmap((stripWidth + padding) * (total + 1),padding+stripWidth, Bitmap.Config.ARGB_8888);
	canvas.setBitmap(bar);
	canvas.drawColor(0xAAFFFFFF);
	
	int offset = stripWidth ;
	for (int i = 0; i < total; i++) {
		if (i == index) {
			//距顶部5像素
			canvas.drawBitmap(selected, offset, 5, null);
		}
		else {
			canvas.drawBitmap(normal, offset, 5, null);
		}
		
		offset += (stripWidth + padding);
	}
	
	return bar;
}

/**
 * Each call starts a new PointBitmapThread with a fresh BitmapViewHandler bound to pointImage, so
 * the strip is drawn off the calling thread and applied when the handler runs.
 */
final void loadPointIndicator(int total, int index, Context context,ImageView pointImage ) {
	PointBitmapThread thread = new PointBitmapThread(this, total, index, context, new BitmapViewHandler(this, pointImage));
	thread.start();
}

	
	/**
	 * Posts message -1 with the text, which PopupHandler's default case shows as a toast while
	 * clearing showing; this lets the network and loader threads report failures.
	 */
	void showError(String error) {
		Message msg = handler.obtainMessage();
		msg.what = -1;
		msg.obj = error;
		handler.sendMessage(msg);
	}

	/**
	 * Shows the dialog for the current mode unless the context is a finishing Activity, in which
	 * case it only prints a line. In list mode it first moves ads whose APK already sits at the
	 * top of external storage to the front of adData.items. The moved ads keep their original
	 * relative order.
	 */
	final void showDialog() {
		
	if(context instanceof Activity&&((Activity)context).isFinishing()){
		System.out.println("StartpopupsActivity.showDialog(上下文异常)");
	}else{
			// In list mode the adapter must already exist, since listMode is set on it here.
			if (mode == 1) {
				adapter.listMode = true;
			}
			//显示对话框
			switch (mode) {
			case 0:
				showGalleryDialog();
				break;
			case 1:
				
				//把已下载的广告应用排到前面
				File sd=Environment.getExternalStorageDirectory();
				File[] fs=sd.listFiles(new ApkFileFilter(this));
				if(fs!=null&&fs.length>0&&adData.items!=null&&adData.items.length>0){
					int index=0;
					AdItem temp;
					for(int i=0;i<adData.items.length;i++){
						//取得文件名
						if(adData.items[i].appUrl==null||adData.items[i].appUrl.length()<1)continue;
						// The expected file name is the URL's last path segment, so a URL ending
						// in "/game.apk" is matched against a file named game.apk.
						String fileName=adData.items[i].appUrl.substring(adData.items[i].appUrl.lastIndexOf('/')+1);
						for(int j=0;j<fs.length;j++){
							if(fileName.equals(fs[j].getName())){
								// Example: with items [A, B, C] and only C downloaded, index stays
								// 0 until i = 2, then C and A swap to give [C, B, A]. If A itself
								// is downloaded, index just moves past it without a swap.
								if(index==i){
									index++;
									isRecommend=false;
									break;
								}
								temp=adData.items[index];
								adData.items[index]=adData.items[i];
								adData.items[i]=temp;
								index++;
								isRecommend=false;
								break;
							}
						}
					}
				}
				showRecommendDialog();
				break;

			default:
				break;
			}
	}
		
	}
	
	/**
	 * Builds the list dialog in code: a black title bar with a title chosen by isRecommend and a
	 * close button, above a white panel holding a ListView bound to adapter. The window is typed
	 * as a system alert and cannot be cancelled by back or outside touches. The content view is
	 * added after show(), and the window is then centred with no dimming.
	 */
	private void showRecommendDialog() {
		TextView title;//标题
		Button closeButton;//关闭按钮


		// 布局整体容器.
				LinearLayout dialogParent = new LinearLayout(context);
				LinearLayout.LayoutParams dialogParentParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				dialogParent.setLayoutParams(dialogParentParams);
				dialogParent.setOrientation(LinearLayout.VERTICAL);
				
				//标题容器.
				RelativeLayout titleLayout = new RelativeLayout(context);
				RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				titleLayout.setLayoutParams(titleParams);
				titleLayout.setBackgroundColor(0xFF000000);

			
				//标题控件
				title = new TextView(context);
				RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				txtParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				txtParams.setMargins(10, 10, 30,0);
				txtParams.addRule(RelativeLayout.CENTER_VERTICAL);
				title.setPadding(10, 5, 30, 0);
				title.setLayoutParams(txtParams);
				title.setText(isRecommend?"精品应用推荐":"已经下载了以下应用，别忘了点击安装!");
				title.setTextColor(Color.WHITE);
				title.setTextSize(18);
				title.setId(1);
				
				
				//关闭按钮
				closeButton = new Button(context);
				RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				closeParams.setMargins(10, 0, 10, 0);
				closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				closeButton.setLayoutParams(closeParams);
				closeButton.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
				
				
				//给控件添加到布局中
				titleLayout.addView(title);
				titleLayout.addView(closeButton);
				
				
				final LinearLayout elementLayout = new LinearLayout(context);
				LinearLayout.LayoutParams eleLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				elementLayout.setPadding(10, 2, 10, 2);
				elementLayout.setLayoutParams(eleLayoutParams);
				elementLayout.setBackgroundColor(0xFFFFFFFF);
				
				closeButton.setOnClickListener(closeListener);
				ListView list = new ListView(context);
				list.setOnItemClickListener(itemClickListener);
				list.setAdapter(adapter);
				elementLayout.addView(list);
				
				dialogParent.addView(titleLayout);
				dialogParent.addView(elementLayout);
				
				
				// Marks the popup as up; PopupHandler clears it when it shows an error toast.
				showing=true;
				//初始化对话框
				dialog = new Dialog(context,android.R.style.Theme_Dialog);
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);//系统级窗口
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setOnShowListener(showListener);
				dialog.setOnCancelListener(cancelListener);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				dialog.show();
				dialog.addContentView(dialogParent, dialogParentParams);
				WindowManager.LayoutParams params=dialog.getWindow().getAttributes();
				params.gravity=Gravity.CENTER;
				params.dimAmount=0f;
				dialog.getWindow().setAttributes(params);
		
	}
	/**
	 * 显示画廊对话框
	 */
	private void showGalleryDialog(){
			// 布局整体容器.
			RelativeLayout dialogParent = new RelativeLayout(context);
			// Builds the gallery dialog: a transparent RelativeLayout holding a FlowGallery of
			// ImageAdapter items, a close button hidden for the first 2000 ms, and the dot
			// indicator at the bottom centre.
			dialogParent.setBackgroundColor(0x00FFFFFF);
			dialogParent.setId(10086);

			RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			parentParams.setMargins(0, 10, 0, 10);

			FlowGallery elementLayout  = new FlowGallery(context);
			elementLayout.setPadding(0, 10, 0, 10);
			elementLayout.setLayoutParams(parentParams);
			// 0xEEEEEE has a zero alpha byte, so this colour is fully transparent.
			elementLayout.setBackgroundColor(0xEEEEEE);
			elementLayout.setFadingEdgeLength(0);
			elementLayout.setSpacing(30);
			


			elementLayout.setUnselectedAlpha(1.0f);
			elementLayout.setAdapter(new ImageAdapter(this, adData));
			elementLayout.setOnItemSelectedListener(new ItemSelectedListener(this));
			elementLayout.setOnItemClickListener(itemClickListener);

			dialogParent.addView(elementLayout);
			
			
			//关闭按钮
			closeButton = new Button(context);
			RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			titleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
			titleParams.setMargins(10, 10, 10, 10);

			closeButton.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
			closeButton.setOnClickListener(closeListener);
			closeButton.setVisibility(View.GONE);
			dialogParent.addView(closeButton, titleParams);
			
			//2秒后显示关闭按钮
			Handler buttonHandler = new CloseButtonHandler(this); 
			// The delayed message goes to a new handler bound to the current thread's looper. It
			// fires after 2000 ms even if the dialog was closed in between.
			buttonHandler.sendMessageDelayed(buttonHandler.obtainMessage(), 2000);
			
			//底部圆点指示器
			RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			txtParams.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
			txtParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
			txtParams.setMargins(10, 10, 10, 50);
			pointImage = new ImageView(context);
			dialogParent.addView(pointImage, txtParams);
			
			showing=true;
			//初始化对话框
			dialog = new Dialog(context,android.R.style.Theme_Dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(dialogParent);
			dialog.setOnShowListener(showListener);
			dialog.setOnCancelListener(cancelListener);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.show();

			WindowManager manager=(WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display=manager.getDefaultDisplay();

			Window dialogWindow=dialog.getWindow();
			
			WindowManager.LayoutParams dialogParams=dialogWindow.getAttributes();
			// 0xff0000 has a zero alpha byte, so the window background is transparent and only the
			// layout's content shows.
			dialogWindow.setBackgroundDrawable(new ColorDrawable(0xff0000));
			dialogParams.gravity=Gravity.CENTER;
			// Both dimensions use 80% of the display height in landscape and 80% of the width
			// otherwise, which gives a square window; for example, a 1280×720 landscape display
			// gives 576×576 px.
			if(context.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){//横屏
				dialogParams.height=(int) (display.getHeight()*0.8);
				dialogParams.width=(int) (display.getHeight()*0.8);
			}else if(context.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){//竖屏
				dialogParams.height=(int) (display.getWidth()*0.8);
				dialogParams.width=(int) (display.getWidth()*0.8);
			}else{//未定义
				dialogParams.height=(int) (display.getWidth()*0.8);
				dialogParams.width=(int) (display.getWidth()*0.8);
			}
			dialog.getWindow().setAttributes(dialogParams);
		
	
	}
	/**
	 * Posts message 10, so PopupHandler decides on its thread whether to show the existing
	 * adapter, refresh from the server, or load stored data.
	 */
	final void scheduleAdLoad() {
		Message msg = handler.obtainMessage();
		msg.what = 10;
		handler.sendMessage(msg);
	}
	
	/**
	 * Posts message 1 to show the dialog, then clears the "change" flag in KitUpdater's
	 * preferences. The post is asynchronous, so the flag is usually written before the dialog
	 * appears.
	 */
	final void onAdReady() {
		Message msg = handler.obtainMessage();
		msg.what = 1;
		handler.sendMessage(msg);
		
		SharedPreferences prefs = KitUpdater.getPrefs(context);
		prefs.edit().putBoolean("change", false).commit();
	}

	DialogInterface.OnCancelListener cancelListener =new CancelListener(this);

	
	DialogInterface.OnShowListener showListener=new ShowListener(this);

	View.OnClickListener closeListener =new CloseClickListener(this);

	/**
	 * The gallery and the list share this listener, so a tap's position indexes adData.items in
	 * both modes.
	 */
	AdapterView.OnItemClickListener itemClickListener =new ItemClickListener(this);

/**
 * With no network, this posts an error toast and stops. Otherwise it requests the app config,
 * whose ConfigCallback saves it and calls scheduleAdLoad, and then runs the KitUpdater check. An
 * exception while issuing the request is printed and does not skip that check.
 */
public void checkUpdate() {
		if (!AppUtils.isNetworkAvailable(context)) {
			showError("没有网络连接");
			return;
		}
		
		try {
			HttpClient3.request(context, 2, 1, "http://api.adhost.example:8001/getApp.php", null, new ConfigCallback(this));
		} catch (Exception e) {
			e.printStackTrace();
		}
		KitUpdater.checkKitUpdate(context, true);
	}

}
