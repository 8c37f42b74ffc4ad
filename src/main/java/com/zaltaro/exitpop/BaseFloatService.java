/*
 * Stores the Context it is given, declares the four Service-style lifecycle calls a subclass must
 * implement, and gives the floating window the popups' ad-type check.
 */
package com.zaltaro.exitpop;

import android.content.Context;
import android.content.Intent;

/**
 * 悬浮窗的基类：由宿主以 Service 的生命周期调用
 */
public abstract class BaseFloatService {
	public Context context;

	public BaseFloatService(Context context) {
		this.context = context;
	}

	public abstract void onCreate();

	public abstract void onStart(Intent intent, int startId);

	public abstract int onStartCommand(Intent intent, int flags, int startId);

	public abstract void onDestroy();

	static boolean isTypeOpen(Context context, String type) {
		return BaseActivity.isTypeOpen(context, type);
	}
}
