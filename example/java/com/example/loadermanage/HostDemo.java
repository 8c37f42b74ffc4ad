// Example host (not part of the SDK): does the loading app's part under Robolectric against the
// ad server stand-in, calls the SDK's three starts, prints what each window shows and saves a
// PNG of it under target/. Run it as the README says.
package com.example.loadermanage;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.adhost.AdServer;
import com.zaltaro.exitpop.ExitPopup;
import com.zaltaro.exitpop.FloatService;
import com.zaltaro.exitpop.StartPopupDialog;
import com.zaltaro.exitpop.request.AdItem;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The qualifiers fix a 400 by 700 dp screen, which sets the size every saved window is laid out
 * at.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp")
public class HostDemo {

	@Test
	public void run() throws Exception {
		// Started before any SDK object is created, because each of the three starts below waits
		// for ad data to arrive.
		AdServer.start(new File("stubs/adhost/catalogue.txt"));
		Application app = RuntimeEnvironment.getApplication();
		// Granted before the SDK runs, so any check of READ_PHONE_STATE finds it held.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// setup() takes the Activity through create, start and resume, so dialogs can be shown on
		// it.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		StartPopupDialog start = new StartPopupDialog(activity);
		// checkUpdate returns before the popup appears, so waitFor polls until dialog is set and
		// showing.
		start.checkUpdate();
		waitFor(() -> start.dialog != null && start.dialog.isShowing());
		// settle gives the big pictures time to load before the window is drawn to a PNG.
		settle();
		System.out.println("start popup: " + start.adData.items.length + " big pictures of " + names(start.adData.items));
		// Drawing the decor view captures the whole dialog window, frame included.
		save(start.dialog.getWindow().getDecorView(), "start-popup.png");
		start.closeAd();

		ExitPopup exit = new ExitPopup(activity);
		// fetchAppList fills adapter in the background, so show waits until waitFor sees it set.
		exit.fetchAppList();
		waitFor(() -> exit.adapter != null);
		exit.show(() -> System.out.println("ExitListener.onExit()"));
		// show builds an AlertDialog, and Robolectric keeps the latest one, which is how the demo
		// reaches it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		settle();
		System.out.println("exit dialog: " + shadowOf(dialog).getTitle() + " with " + names(exit.adData.items));
		save(dialog.getWindow().getDecorView(), "exit-dialog.png");
		// The negative button dismisses the dialog, as any AlertDialog button does by default.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// create() runs the Service's onCreate; onStartCommand is then called by hand with an
		// empty Intent and startId 1, and HostService forwards it to FloatService.
		HostService host = Robolectric.buildService(HostService.class).create().get();
		host.onStartCommand(new Intent(), 0, 1);
		// Waits until floatView is set and attached to a window before its children are touched.
		waitFor(() -> FloatService.floatView != null && FloatService.floatView.isAttachedToWindow());
		((ViewGroup) FloatService.floatView).getChildAt(1).performClick();
		settle();
		// texts walks the visible view tree and joins the text of every TextView in it.
		System.out.println("float window: " + texts(FloatService.floatView));
		save(FloatService.floatView, "float-window.png");
	}

	/**
	 * Joins item names with a comma and space; e.g. names A and B give "A, B", and no items give
	 * nothing.
	 */
	static String names(AdItem[] items) {
		StringBuilder names = new StringBuilder();
		for (AdItem item : items) {
			names.append(names.length() == 0 ? "" : ", ").append(item.name);
		}
		return names.toString();
	}

	/**
	 * Depth-first: a TextView, buttons included, returns its text plus a space, and a ViewGroup
	 * adds its children only while visible, so hidden panels add nothing; e.g. a layout holding
	 * "Apps" and "Games" gives "Apps Games ".
	 */
	static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + " ";
		}
		StringBuilder texts = new StringBuilder();
		if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts.toString();
	}

	/**
	 * Up to 500 rounds of running due main-looper tasks and sleeping 20 ms, about 10 s in all; it
	 * returns whether or not the condition ever held, and the sleeps give background threads time
	 * to post their results.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Lets the pictures arrive and the delayed views appear. */
	static void settle() throws InterruptedException {
		// 25 rounds each advance the paused looper clock by 100 ms, 2.5 s of delayed posts in all,
		// with 40 ms real sleeps, about 1 s, for background loads.
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(40);
		}
	}

	static void save(View view, String name) throws Exception {
		// Math.max keeps both sides at least 1, because createBitmap throws for a zero width or
		// height, as an unlaid-out view has.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The target directory must already exist, or FileOutputStream throws.
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
	}
}
