package com.zaltaro.exitpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.kit.update.KitUpdater;
import com.zaltaro.exitpop.data.StatsDbHelper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class FloatServiceTest {
	Application app;

	@Before
	public void setUp() throws Exception {
		app = TestHost.start();
	}

	/** The exit popup fetches the config (and, with types 2/3 open, the saved list) first, as a host does. */
	FloatService startFloat() throws Exception {
		ExitPopup popup = new ExitPopup(TestHost.activity());
		popup.fetchAppList();
		TestHost.waitFor(() -> BaseActivity.isTypeOpen(app, "4")
				&& (!popup.hasType2Or3() || new File(app.getFilesDir(), "addata").exists()));
		FloatService service = FloatService.getInstance(app);
		service.onStartCommand(new Intent(), 0, 1);
		TestHost.waitFor(() -> FloatService.floatView != null && FloatService.floatView.isAttachedToWindow());
		return service;
	}

	static void touch(View view, int action, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0));
	}

	@Test
	public void floatWindowShowsNewFloatAdsAndItsControlsWork() throws Exception {
		TestHost.serve("types\t1,2,3,4", "types\t4");
		FloatService service = startFloat();
		assertEquals(4, FloatService.appAdapter.getCount());
		assertTrue(StatsDbHelper.forType(app, 4).getAllData().contains("101,1,0,0,4@"));

		touch(service.frontImage, MotionEvent.ACTION_DOWN, 100);
		touch(service.frontImage, MotionEvent.ACTION_UP, 100);
		TestHost.idle();
		assertEquals(View.VISIBLE, service.frontLayout.getVisibility());
		ViewGroup tabs = (ViewGroup) service.frontLayout.findViewById(1008);
		tabs.getChildAt(1).performClick();
		TestHost.waitFor(() -> service.gameGrid.getAdapter() != null);
		assertEquals(3, service.gameGrid.getAdapter().getCount());
		assertEquals(2, service.tabState);
		assertEquals(View.GONE, service.appGrid.getVisibility());
		tabs.getChildAt(0).performClick();
		assertEquals(View.VISIBLE, service.appGrid.getVisibility());
		assertEquals(View.GONE, service.gameGrid.getVisibility());

		service.frontLayout.getChildAt(0).performClick();
		assertEquals(View.GONE, service.frontLayout.getVisibility());
		assertEquals(View.VISIBLE, service.frontImage.getVisibility());

		touch(service.frontImage, MotionEvent.ACTION_DOWN, 100);
		touch(service.frontImage, MotionEvent.ACTION_MOVE, 400);
		touch(service.frontImage, MotionEvent.ACTION_UP, 400);
		assertEquals(300, FloatService.layoutParams.y);
		assertEquals(View.GONE, service.frontLayout.getVisibility());

		service.onDestroy();
		TestHost.idle();
		assertFalse(FloatService.floatView.isAttachedToWindow());
		assertEquals(300, KitUpdater.getPrefs(app).getInt("y", 0));
		service.onStartCommand(new Intent(), 0, 2);
		TestHost.waitFor(() -> FloatService.floatView.isAttachedToWindow());
		assertEquals(300, FloatService.layoutParams.y);
	}

	@Test
	public void withoutANetworkTheFloatWaitsAndAWifiOnlyDeviceShowsIt() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		FloatService service = FloatService.getInstance(app);
		assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(), 0, 1));
		service.onDestroy();

		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		startFloat();
	}

	@Test
	public void alarmBringsTheFloatBackUnlessTheUserClosedIt() throws Exception {
		FloatService service = startFloat();
		service.frontLayout.findViewById(1007).performClick();
		TestHost.idle();
		assertFalse(FloatService.floatView.isAttachedToWindow());
		assertTrue(KitUpdater.getPrefs(app).getBoolean("float_is_close", false));

		BootReceiver.setPushAlarm(app, true);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		PendingIntent alarm = shadowOf(alarms).getNextScheduledAlarm().operation;
		Intent push = shadowOf(alarm).getSavedIntent();
		new BootReceiver().onReceive(app, push);
		TestHost.idle();
		assertFalse(FloatService.floatView.isAttachedToWindow());

		KitUpdater.getPrefs(app).edit().putBoolean("float_is_close", false).commit();
		new BootReceiver().onReceive(app, push);
		TestHost.waitFor(() -> FloatService.floatView.isAttachedToWindow());
	}
}
