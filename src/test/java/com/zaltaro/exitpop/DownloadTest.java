/*
 * Robolectric tests of the download path: each test opens a start popup, starts downloads by
 * tapping its items or by calling startDown, then drives DownloadService by replaying every
 * started-service intent until the service stops itself. They check the saved APK bytes against
 * the served files, the installer intents, the cleared pending tasks, the stats rows, resumed
 * partial files and retry counts after failures.
 */
package com.zaltaro.exitpop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.zaltaro.exitpop.data.ActionDbHelper;
import com.zaltaro.exitpop.data.StatsDbHelper;
import com.zaltaro.exitpop.request.AdItem;
import com.zaltaro.exitpop.request.AdResponse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	Application app;
	StartPopupDialog popup;
	File apkDir;

	@Before
	public void setUp() throws Exception {
		app = TestHost.start();
		popup = new StartPopupDialog(TestHost.activity());
		popup.checkUpdate();
		TestHost.waitFor(() -> popup.dialog != null && popup.dialog.isShowing());
		// Downloads are expected on external storage when it is mounted, otherwise in the app's
		// files directory.
		apkDir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? Environment.getExternalStorageDirectory() : app.getFilesDir();
	}

	/** Runs the service on every download that the popup started, until it stops itself. */
	DownloadService runService() throws Exception {
		// One instance handles every intent, as a running service would.
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		Intent started;
		int startId = 0;
		// getNextStartedService consumes each intent, so every start is handled once, with
		// startIds counting from 1.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			service.onStartCommand(started, 0, ++startId);
		}
		TestHost.waitFor(() -> shadowOf(service).isStoppedBySelf());
		return service;
	}

	static byte[] served(String name) throws Exception {
		return Files.readAllBytes(new File("stubs/adhost/files", name).toPath());
	}

	static AdItem ad(String id, String appUrl) {
		AdItem ad = new AdItem(new AdResponse());
		ad.id = id;
		ad.name = "App " + id;
		ad.packageName = "com.demo.app" + id;
		ad.appUrl = appUrl;
		return ad;
	}

	@Test
	public void twoTappedAdsBothDownloadAndOpenTheInstaller() throws Exception {
		// Positions 0 and 1 are expected to be ads 101 and 102 in the served list.
		popup.itemClickListener.onItemClick(null, null, 0, 0);
		popup.itemClickListener.onItemClick(null, null, 1, 1);
		runService();

		Set<String> installed = new HashSet<String>();
		for (String id : new String[] { "101", "102" }) {
			// Each APK is saved under the last segment of its URL and must match the served bytes
			// exactly.
			assertArrayEquals(served("app" + id + ".apk"), Files.readAllBytes(new File(apkDir, "app" + id + ".apk").toPath()));
			// The installer intents are collected into a set, so the order in which the two
			// downloads finish does not matter.
			Intent install = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			installed.add(install.getData().getLastPathSegment());
			// A finished download no longer has a pending task.
			assertNull(ActionDbHelper.open(app, "ad_action.db").getPendingTask(app, true, id).id);
		}
		assertEquals(new HashSet<String>(Arrays.asList("app101.apk", "app102.apk")), installed);
		StatsDbHelper stats = StatsDbHelper.forType(app, 1);
		// Waits until type 1 stats hold a row for each ad, then reset must empty them.
		TestHost.waitFor(() -> stats.getAllData().contains("101,1,1,1,1@") && stats.getAllData().contains("102,1,1,1,1@"));
		stats.reset();
		assertEquals("", stats.getAllData());
	}

	@Test
	public void partialFileIsResumed() throws Exception {
		byte[] whole = served("app103.apk");
		// Only the first 5000 bytes are left as a _tmp file; the run must finish the whole file
		// and remove the _tmp.
		Files.write(new File(apkDir, "app103.apk_tmp").toPath(), Arrays.copyOf(whole, 5000));
		popup.itemClickListener.onItemClick(null, null, 2, 2);
		// a server that ignores the Range header sends the whole file, written from the start
		byte[] other = served("app104.apk");
		Files.write(new File(apkDir, "app104.apk_tmp").toPath(), Arrays.copyOf(other, 5000));
		// Here the full body must replace the 5000 old bytes rather than be appended after them.
		popup.startDown(ad("104", TestHost.plainServer(other, new AtomicInteger()) + "app104.apk"), 1);
		runService();
		assertArrayEquals(whole, Files.readAllBytes(new File(apkDir, "app103.apk").toPath()));
		assertFalse(new File(apkDir, "app103.apk_tmp").exists());
		assertArrayEquals(other, Files.readAllBytes(new File(apkDir, "app104.apk").toPath()));
	}

	@Test
	public void badUrlFailsRetriesOnceAndTheServiceStops() throws Exception {
		// One host cannot be resolved and the other path has no file, so both downloads fail.
		popup.startDown(ad("300", "http://missing.adhost.example/broken.apk"), 1);
		popup.startDown(ad("301", "http://api.adhost.example:8001/files/gone.apk"), 1);
		runService();
		assertFalse(new File(apkDir, "broken.apk").exists());
		assertFalse(new File(apkDir, "gone.apk").exists());
		assertNull(shadowOf(app).getNextStartedActivity());
		// Each failed ad ends with a retry count of 2 in its own ad_retry preferences.
		assertEquals(2, app.getSharedPreferences("ad_retry300", Context.MODE_PRIVATE).getInt("retry", 0));
		assertEquals(2, app.getSharedPreferences("ad_retry301", Context.MODE_PRIVATE).getInt("retry", 0));
		// The static queue must be drained, so nothing carries over into later tests.
		assertEquals(0, DownloadService.taskQueue.size());
	}
}
