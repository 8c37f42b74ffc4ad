/*
 * Restarts the floating window when a broadcast arrives, by passing the intent to FloatService's
 * onStartCommand, unless float_is_close is set. setPushAlarm schedules or cancels a one-shot
 * ACTION_PUSH broadcast back to this receiver, and closeFloat destroys the held FloatService if
 * there is one.
 */
package com.zaltaro.exitpop;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.kit.update.KitUpdater;
import com.zaltaro.exitpop.data.Logger;

/**
 * 开机或推送闹钟到时，重新显示悬浮窗；用户关闭过悬浮窗则不再显示
 */
public class BootReceiver extends BroadcastReceiver {
	public static final String ACTION_PUSH = "com.zaltaro.exitpop.PUSH";
	private static final long PUSH_DELAY = 60 * 1000;

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.log("BootReceiver.onReceive()" + intent.getAction());
		if (KitUpdater.getPrefs(context).getBoolean("float_is_close", false)) {
			return;
		}
		// Passes flags 0 and startId 0, as no system start is involved.
		FloatService.getInstance(context).onStartCommand(intent, 0, 0);
	}

	/**
	 * @param open true 设置推送闹钟，false 取消
	 */
	public static void setPushAlarm(Context context, boolean open) {
		Intent intent = new Intent(context, BootReceiver.class).setAction(ACTION_PUSH);
		// The same intent and request code 0 give the same PendingIntent, so cancel finds what set
		// scheduled and a new set replaces the old alarm.
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (open) {
			// RTC fires once by wall-clock time, one minute ahead, and does not wake the device.
			alarm.set(AlarmManager.RTC, System.currentTimeMillis() + PUSH_DELAY, pending);
		} else {
			alarm.cancel(pending);
		}
	}

	public static void closeFloat(Context context) {
		if (ActivityHolder.instance != null) {
			ActivityHolder.instance.onDestroy();
		}
	}
}
