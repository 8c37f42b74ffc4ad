package com.zaltaro.exitpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltaro.exitpop.data.FlowGallery;
import com.zaltaro.exitpop.data.StatsDbHelper;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartPopupTest {
	Application app;

	@Before
	public void setUp() throws Exception {
		app = TestHost.start();
	}

	@Test
	public void galleryShowsTheAdsAndStartsADownload() throws Exception {
		StartPopupDialog popup = new StartPopupDialog(TestHost.activity());
		popup.checkUpdate();
		TestHost.waitFor(() -> popup.dialog != null && popup.dialog.isShowing());

		FlowGallery gallery = (FlowGallery) ((ViewGroup) popup.dialog.findViewById(10086)).getChildAt(0);
		assertEquals(4, gallery.getAdapter().getCount());
		TestHost.waitFor(() -> gallery.getChildCount() > 0 && ((ImageView) gallery.getChildAt(0)).getDrawable() != null);
		assertEquals(4, popup.adData.items.length);
		assertEquals("101", popup.adData.items[0].id);
		assertEquals(View.GONE, popup.closeButton.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, popup.closeButton.getVisibility());
		assertTrue(StatsDbHelper.forType(app, 1).getAllData().contains("101,1,0,0,1@"));

		TestHost.waitFor(() -> popup.pointImage.getDrawable() != null && point(popup, 0) == 0xFF1E88E5);
		gallery.setSelection(2);
		TestHost.waitFor(() -> point(popup, 2) == 0xFF1E88E5);
		assertEquals(0xFF9E9E9E, point(popup, 0));

		popup.itemClickListener.onItemClick(null, null, 1, 1);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("102", started.getStringExtra("id"));

		popup.closeButton.performClick();
		assertFalse(popup.dialog.isShowing());
	}

	/** The colour at the centre of point i of the indicator strip. */
	static int point(StartPopupDialog popup, int i) {
		Bitmap strip = ((BitmapDrawable) popup.pointImage.getDrawable()).getBitmap();
		int width = strip.getHeight() - 10;
		return strip.getPixel(width + i * (width + 10) + width / 2, 5 + width / 2);
	}

	@Test
	public void listModePutsDownloadedApksFirstAndATapDownloadsAndCloses() throws Exception {
		new File(Environment.getExternalStorageDirectory(), "app103.apk").createNewFile();
		StartPopupDialog popup = new StartPopupDialog(TestHost.activity());
		popup.mode = 1;
		popup.checkUpdate();
		TestHost.waitFor(() -> popup.dialog != null && popup.dialog.isShowing());

		assertEquals("已经下载了以下应用，别忘了点击安装!", ((TextView) popup.dialog.findViewById(1)).getText().toString());
		assertTrue(popup.adapter.listMode);
		assertEquals("103", popup.adData.items[0].id);
		assertTrue(StatsDbHelper.forType(app, 5).getAllData().contains("103,1,0,0,5@"));

		popup.itemClickListener.onItemClick(null, null, 0, 0);
		assertEquals("103", shadowOf(app).getNextStartedService().getStringExtra("id"));
		assertEquals(5, app.getSharedPreferences("install_type", Context.MODE_PRIVATE).getInt("com.demo.notes", -1));
		TestHost.idle();
		assertFalse(popup.dialog.isShowing());
	}
}
