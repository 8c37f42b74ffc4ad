package com.zaltaro.exitpop.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.zaltaro.exitpop.request.AdItem;
import com.zaltaro.exitpop.request.AdResponse;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
	Application app = RuntimeEnvironment.getApplication();

	static AdItem item(String id, String packageName) {
		AdItem item = new AdItem(new AdResponse());
		item.id = id;
		item.packageName = packageName;
		item.name = "App " + id;
		item.appUrl = "http://api.adhost.example:8001/files/app" + id + ".apk";
		return item;
	}

	static HashMap<String, String> field(String name, String value) {
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put(name, value);
		return fields;
	}

	@Test
	public void tasksAreSavedTakenAndMarked() {
		ActionDbHelper db = ActionDbHelper.open(app, "ad_action.db");
		db.saveTask(item("500", "com.demo.a"));
		db.saveTask(item("501", "com.demo.b"));
		AdItem renamed = item("500", "com.demo.a");
		renamed.name = "Renamed";
		assertEquals(-1, db.saveTask(renamed));

		assertEquals("500", db.getPendingTask(app, false, "-1").id);
		AdItem task = db.getPendingTask(app, false, "501");
		assertEquals("com.demo.b", task.packageName);
		assertEquals("http://api.adhost.example:8001/files/app501.apk", task.appUrl);
		assertEquals("Renamed", db.getPendingTask(app, false, "500").name);

		app.getSharedPreferences("ad_retry501", Context.MODE_PRIVATE).edit().putInt("retry", 2).commit();
		assertNull(db.getPendingTask(app, false, "501").id);
		assertEquals("501", db.getPendingTask(app, true, "501").id);

		db.updateFields("501", field("dowload_state", "1"));
		assertNull(db.getPendingTask(app, true, "501").id);

		assertFalse(db.isInstalled("com.demo.a"));
		assertArrayEquals(new String[] { "500", "0" }, db.getAppStatus("com.demo.a"));
		db.updateFields("500", field("state", "1"));
		assertTrue(db.isInstalled("com.demo.a"));
		assertArrayEquals(new String[] { "500", "1" }, db.getAppStatus("com.demo.a"));
		assertArrayEquals(new String[] { "", "" }, db.getAppStatus("com.demo.none"));
	}

	/** The counts are written by a thread of their own: read them through a helper of the test's own. */
	void awaitStart(String expected) throws InterruptedException {
		for (int i = 0; i < 500 && !StatsDbHelper.forType(app, 1).getAllData().equals(expected); i++) {
			Thread.sleep(10);
		}
		assertEquals(expected, StatsDbHelper.forType(app, 1).getAllData());
	}

	@Test
	public void statsCountViewsClicksAndDownloadsPerType() throws Exception {
		StatsDbHelper start = StatsDbHelper.forType(app, 1);
		start.logInsert(item("600", "com.demo.a"));
		start.logInsert(item("600", "com.demo.a"));
		start.logInsert(item("601", "com.demo.b"));
		start.incrementClickAsync("600");
		awaitStart("600,2,1,0,1@601,1,0,0,1@");
		start.incrementDownloadAsync("600");
		awaitStart("600,2,1,1,1@601,1,0,0,1@");
		assertEquals("", StatsDbHelper.forType(app, 2).getAllData());
		// clicks counted while the same helper is read meanwhile all count
		for (int i = 0; i < 20; i++) {
			start.incrementClickAsync("601");
			start.getAllData();
		}
		awaitStart("600,2,1,1,1@601,1,20,0,1@");

		start.reset();
		assertEquals("", start.getAllData());
	}

	@Test
	public void aCommandsErrorAndStandardOutputAreBothRead() throws Exception {
		String[] result = new String[1];
		Thread run = new Thread(() -> result[0] = AppUtils.runCommand(
				new String[] { "sh", "-c", "head -c 100000 /dev/zero | tr '\\0' a; echo err >&2" }));
		run.setDaemon(true);
		run.start();
		run.join(10000);
		assertEquals("err\n\n" + "a".repeat(100000), result[0]);
	}
}
