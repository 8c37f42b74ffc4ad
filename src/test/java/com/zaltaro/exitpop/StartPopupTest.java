package com.zaltaro.exitpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zaltaro.exitpop.data.FlowGallery;
import com.zaltaro.exitpop.data.StatsDbHelper;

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

		popup.itemClickListener.onItemClick(null, null, 1, 1);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("102", started.getStringExtra("id"));

		popup.closeButton.performClick();
		assertFalse(popup.dialog.isShowing());
	}
}
