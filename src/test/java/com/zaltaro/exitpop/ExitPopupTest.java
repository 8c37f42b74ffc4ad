package com.zaltaro.exitpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.zaltaro.exitpop.data.StatsDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExitPopupTest {
	Application app;
	Activity activity;
	int exits;

	@Before
	public void setUp() throws Exception {
		app = TestHost.start();
		activity = TestHost.activity();
	}

	AlertDialog showWithAds() throws Exception {
		ExitPopup popup = new ExitPopup(activity);
		popup.fetchAppList();
		TestHost.waitFor(() -> popup.adapter != null);
		popup.show(() -> exits++);
		TestHost.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void okDownloadsTheCheckedAppsSetsTheAlarmAndExits() throws Exception {
		AlertDialog dialog = showWithAds();
		assertEquals("你确定退出吗？猜你喜欢", shadowOf(dialog).getTitle().toString());
		ListView list = dialog.getListView();
		assertEquals(4, list.getAdapter().getCount());
		assertTrue(StatsDbHelper.forType(app, 3).getAllData().contains("104,1,0,0,3@"));

		((CheckBox) ((ViewGroup) list.getChildAt(1)).getChildAt(2)).performClick();
		((CheckBox) ((ViewGroup) list.getChildAt(3)).getChildAt(2)).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idle();

		assertEquals("102", shadowOf(app).getNextStartedService().getStringExtra("id"));
		assertEquals("104", shadowOf(app).getNextStartedService().getStringExtra("id"));
		assertNull(shadowOf(app).getNextStartedService());
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
		assertEquals(1, exits);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void cancelOnlyCloses() throws Exception {
		AlertDialog dialog = showWithAds();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestHost.idle();
		assertFalse(dialog.isShowing());
		assertEquals(0, exits);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void titleFollowsTheOpenExitType() throws Exception {
		TestHost.serve("types\t1,2,3,4", "types\t2");
		assertEquals("你确定退出并下载应用吗？", shadowOf(showWithAds()).getTitle().toString());
	}

	@Test
	public void withoutNetworkThePlainDialogStillLetsTheUserLeave() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		ExitPopup popup = new ExitPopup(activity);
		popup.fetchAppList();
		TestHost.idle();
		assertEquals("没有网络连接", ShadowToast.getTextOfLatestToast());

		popup.show(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("你确定退出吗？", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idle();
		assertTrue(activity.isFinishing());
	}
}
