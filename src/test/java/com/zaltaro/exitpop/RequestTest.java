package com.zaltaro.exitpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;

import com.example.adhost.AdServer;
import com.kit.update.KitUpdater;
import com.zaltaro.exitpop.data.ActionDbHelper;
import com.zaltaro.exitpop.request.AdItem;
import com.zaltaro.exitpop.request.AdResponse;
import com.zaltaro.exitpop.request.ErrorResponse;
import com.zaltaro.exitpop.request.HttpClient3;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
	static final String ADS = "http://api.adhost.example:8001/getAds.php";
	Application app;
	Activity activity;

	@Before
	public void setUp() throws Exception {
		app = TestHost.start();
		activity = TestHost.activity();
	}

	void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	StartPopupDialog shownPopup() throws Exception {
		StartPopupDialog popup = new StartPopupDialog(activity);
		popup.checkUpdate();
		TestHost.waitFor(() -> popup.dialog != null && popup.dialog.isShowing());
		return popup;
	}

	static String ids(AdResponse data) {
		StringBuilder ids = new StringBuilder();
		for (AdItem item : data.items) {
			ids.append(item.id).append(' ');
		}
		return ids.toString().trim();
	}

	@Test
	public void pagesAreFetchedUntilFourAdsAndInstalledAppsAreLeftOut() throws Exception {
		install("com.demo.weather");
		AdItem recorded = new AdItem(new AdResponse());
		recorded.id = "103";
		recorded.packageName = "com.demo.notes";
		ActionDbHelper db = ActionDbHelper.open(app, "ad_action.db");
		db.saveTask(recorded);
		HashMap<String, String> installed = new HashMap<String, String>();
		installed.put("state", "1");
		db.updateFields("103", installed);

		StartPopupDialog popup = shownPopup();
		assertEquals("102 104 105 106 107 108", ids(popup.adData));
		assertEquals(9, popup.adData.total);
	}

	@Test
	public void pagesStopAtTheTotal() throws Exception {
		for (String name : new String[] { "weather", "flashlight", "notes", "calculator", "musicbox", "beautycam",
				"fileclean", "calendar" }) {
			install("com.demo." + name);
		}
		StartPopupDialog popup = shownPopup();
		assertEquals("109", ids(popup.adData));
		assertEquals(3, popup.page);
	}

	@Test
	public void aClosedTypeFetchesNothing() throws Exception {
		TestHost.serve("types\t1,2,3,4", "types\t2,3,4");
		StartPopupDialog popup = new StartPopupDialog(activity);
		popup.checkUpdate();
		TestHost.waitFor(() -> KitUpdater.getPrefs(app).contains("ad_types"));
		Thread.sleep(200);
		TestHost.idle();
		assertNull(popup.adData);
		assertNull(popup.dialog);
	}

	@Test
	public void theSavedListIsReadBackWithinTheWindow() throws Exception {
		StartPopupDialog first = shownPopup();
		first.closeAd();
		TestHost.serve("天气助手", "新天气");
		StartPopupDialog second = shownPopup();
		assertEquals(ids(first.adData), ids(second.adData));
		AdItem saved = second.adData.items[0];
		AdItem fetched = first.adData.items[0];
		assertEquals("天气助手", saved.name);
		assertEquals(fetched.icon + fetched.intro + fetched.packageName + fetched.appUrl + fetched.bigPic,
				saved.icon + saved.intro + saved.packageName + saved.appUrl + saved.bigPic);
	}

	@Test
	public void serverErrorsAndAnUnreachableServerEndInAnErrorResponseAndAToast() throws Exception {
		StartPopupDialog popup = new StartPopupDialog(activity);
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "bogus");
		HttpClient3.request(app, ADS, params, popup.adCallback);
		TestHost.waitFor(() -> "unknown type".equals(ShadowToast.getTextOfLatestToast()));

		AdServer.start(TestHost.CATALOGUE).stop();
		Object[] result = new Object[1];
		HttpClient3.request(app, ADS, params, data -> result[0] = data);
		TestHost.waitFor(() -> result[0] != null);
		assertTrue(result[0] instanceof ErrorResponse);
		HttpClient3.request(app, ADS, params, popup.adCallback);
		TestHost.waitFor(() -> ShadowToast.shownToastCount() == 2);
	}
}
