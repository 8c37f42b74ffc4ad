package com.zaltaro.exitpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import com.example.adhost.AdServer;
import com.zaltaro.exitpop.cache.BitmapCache;
import com.zaltaro.exitpop.cache.CacheManager;
import com.zaltaro.exitpop.cache.ImageRequest;
import com.zaltaro.exitpop.data.NinePatchHelper;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
	static final String FILES = "http://api.adhost.example:8001/files/";
	Application app;

	@Before
	public void setUp() throws Exception {
		app = TestHost.start();
	}

	static ImageRequest request(String name) {
		return new ImageRequest(FILES + name, System.currentTimeMillis());
	}

	@Test
	public void picturesComeFromMemoryDiskOrUrl() throws Exception {
		CacheManager cache = new CacheManager(app);
		assertNull(cache.getMemoryBitmap(request("icon105.png")));
		Bitmap fetched = cache.loadBitmap(request("icon105.png"));
		assertEquals(72, fetched.getWidth());
		assertTrue(new File(cache.getPicsDir() + "icon105.png_pic").exists());
		assertNotNull(cache.getMemoryBitmap(request("icon105.png")));

		AdServer.start(TestHost.CATALOGUE).stop();
		CacheManager next = new CacheManager(app);
		assertNull(next.getMemoryBitmap(request("icon105.png")));
		assertEquals(fetched.getPixel(36, 36), next.loadBitmap(request("icon105.png")).getPixel(36, 36));
		assertNull(next.loadBitmap(request("icon106.png")));

		AtomicInteger hits = new AtomicInteger();
		String url = TestHost.plainServer(DownloadTest.served("icon107.png"), hits) + "icon107.png";
		assertEquals(72, next.loadBitmap(new ImageRequest(url, System.currentTimeMillis())).getWidth());
		assertEquals(1, hits.get());
	}

	@Test
	public void theLeastRecentlyUsedPictureLeavesMemoryFirst() throws Exception {
		BitmapCache cache = new BitmapCache(2, app);
		cache.loadFromUrl(request("icon101.png"));
		Thread.sleep(5);
		cache.loadFromUrl(request("icon102.png"));
		Thread.sleep(5);
		cache.getFromMemory(request("icon101.png"));
		Thread.sleep(5);
		cache.loadFromUrl(request("icon103.png"));
		assertNotNull(cache.getFromMemory(request("icon101.png")));
		assertNull(cache.getFromMemory(request("icon102.png")));
	}

	@Test
	public void theFloatPanelBackgroundIsANinePatch() throws Exception {
		Drawable background = NinePatchHelper.loadDrawable(app, "front_bg.9.png");
		assertTrue(background instanceof NinePatchDrawable);
		Rect padding = new Rect();
		background.getPadding(padding);
		assertEquals(new Rect(7, 7, 7, 7), padding);
		assertEquals(46, background.getIntrinsicWidth());
	}
}
