package com.zaltaro.exitpop;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.example.adhost.AdServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** What the loading app does for the SDK in every test: a device with network, and the ad server stand-in. */
class TestHost {
	static final File CATALOGUE = new File("stubs/adhost/catalogue.txt");

	static Application start() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		ShadowStatFs.registerStats(app.getCacheDir(), 100000, 100000, 100000);
		ActivityHolder.instance = null;
		FloatService.appAdapter = null;
		FloatService.gameAdapter = null;
		FloatService.windowManager = null;
		FloatService.floatView = null;
		DownloadService.taskQueue.clear();
		serve("", "");
		return app;
	}

	static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Serves the stock catalogue with one piece of text replaced. */
	static void serve(String text, String replacement) throws IOException {
		String stock = new String(Files.readAllBytes(CATALOGUE.toPath()), StandardCharsets.UTF_8);
		File copy = File.createTempFile("catalogue", ".txt", CATALOGUE.getParentFile());
		copy.deleteOnExit();
		Files.write(copy.toPath(), stock.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
		AdServer.start(copy);
	}

	/** A server of the test's own on a free loopback port: each request, counted in hits, gets the whole body with 200, Range or not. */
	static String plainServer(byte[] body, AtomicInteger hits) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			hits.incrementAndGet();
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while the SDK's threads work. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}
}
