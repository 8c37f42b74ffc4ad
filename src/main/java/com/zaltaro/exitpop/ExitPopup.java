/*
 * Exit confirmation dialog that can carry an ad grid. show() loads cached ad data when needed and
 * builds the dialog. fetchAppList() requests the app config, whose listener saves it and posts
 * message 10 so ExitHandler fetches or loads ads. Dialog work and toasts go through handler, and
 * the listener classes read and write this object's shared fields such as adData, adapter, page
 * and prefs.
 */
package com.zaltaro.exitpop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.kit.update.KitUpdater;
import com.example.loadermanage.ExitListener;
import com.zaltaro.exitpop.data.AppUtils;
import com.zaltaro.exitpop.request.AdCallback;
import com.zaltaro.exitpop.request.HttpClient3;

public class ExitPopup extends BaseActivity {
	/**
	 * Set to 0 in the constructor and not changed in this class, so show() always reaches
	 * showDialog.
	 */
	private int 				state;
	ExitListener				exitListener;
	public Handler			handler			= new ExitHandler(this);
	AdCallback					adCallback		= new AdResponseListener(this);
	DialogInterface.OnCancelListener	cancelListener	= new CancelListener2(this);
	DialogInterface.OnShowListener		showListener		= new ShowListener2(this);
	DialogInterface.OnClickListener		clickListener		= new ClickListener(this);

	public ExitPopup(Context mContext) {
		super(mContext);
		state = 0;
	}

	/**
	 * Sends the text through the handler with what -1, which falls to the default branch, so the
	 * toast runs on the handler's thread even when called from AdLoadThread3.
	 */
	void showMessage(String msg) {
		Message m = handler.obtainMessage();
		m.what = -1;
		m.obj = msg;
		handler.sendMessage(m);
	}

	final void showDialog(ExitListener mListener) {
		showing = true;
		// An already showing dialog is cancelled first, so repeated calls don't stack dialogs.
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setPositiveButton("确定", clickListener);
		builder.setNegativeButton("取消", clickListener);
		if (hasType2Or3()) {
			builder.setAdapter(adapter, null);
		}
		dialog = builder.create();
		String title = "你确定退出吗？";
		if(isStatusOpen(context) && adapter != null){
			if(isTypeOpen(context,"3")){
				title = "你确定退出吗？猜你喜欢";
			}else if(isTypeOpen(context,"2")){
				title = "你确定退出并下载应用吗？";
			}
		}
		dialog.setTitle(title);
		dialog.setOnShowListener(showListener);
		dialog.setOnCancelListener(cancelListener);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	final void scheduleAdLoad() {
		Message m = handler.obtainMessage();
		m.what = 10;
		handler.sendMessage(m);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	final void resetChangeFlag() {
		KitUpdater.getPrefs(context).edit().putBoolean("change", false)
				.commit();
		saveAdList();
	}

	public void show(ExitListener mListener) {
		if (AppUtils.isNetworkAvailable(context)) {
			if (hasType2Or3()) {
				if (adapter == null) {
					if (!loadAdData(true)) {
						showMessage("没有有效广告数据");
					}
				}
			}
		}
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			System.out.println("ExitpopupsActivity.startAD(上下文异常)");
		}else {
			// showDialog ignores its argument; ClickListener calls the exitListener field that is
			// set on the next line.
			if (state == 0) {
				showDialog(mListener);
			}
			exitListener = mListener;
		}
	}

	public void fetchAppList() {
		if (!AppUtils.isNetworkAvailable(context)) {
			showMessage("没有网络连接");
		}else {
			try {
				HttpClient3.request(context, 2,
						1, "http://api.adhost.example:8001/getApp.php", null,
						new ConfigListener(this));
			}catch (Exception e) {
				e.printStackTrace();
			}
			KitUpdater.checkKitUpdate(context, true);
		}
	}

}
