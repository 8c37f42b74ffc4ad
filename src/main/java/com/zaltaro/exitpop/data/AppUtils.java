/*
 * Static helpers used across the package. Asset images are opened from the class path under
 * /assets/ by openAsset. They are then either scaled to the screen density (loadScaledBitmap,
 * createBitmapDrawable, setBackgroundAsset) or decoded as nine-patches through NinePatchHelper
 * (setBackgroundFromAssets). Other methods list and launch installed packages, check network state
 * and capture a shell command's output. Two static fields cache the device ID and the app key, so
 * each is looked up again only while its cache is still empty.
 */
package com.zaltaro.exitpop.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.kit.update.KitUpdater;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;

public class AppUtils {

	/**
	 * Cache for getImei; empty means not looked up yet.
	 */
	private static String imei = "";

	/**
	 * Cache for getAppKey; it stays empty when a lookup fails, so the next call tries again.
	 */
	private static String appKey = "";

	/**
	 * Wraps the density-scaled bitmap from loadScaledBitmap, which is null when the asset couldn't
	 * be read or decoded.
	 */
	public static BitmapDrawable createBitmapDrawable(Context ctx, String assetName) {
		Bitmap b = loadScaledBitmap(ctx, assetName);
		return new BitmapDrawable(b);
	}

	/**
	 * Returns an empty string when the file doesn't exist; otherwise the bytes are decoded as
	 * UTF-8, and an exception while opening or reading is printed and yields an empty string.
	 */
	public static String readFileText(String filePath) {
		StringBuffer sb = new StringBuffer();
		File file = new File(filePath);
		if (!file.exists()) {
			return "";
		}
		try (FileInputStream fin = new FileInputStream(file)) {
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			String res = EncodingUtils.getString(buffer, "UTF-8");
			sb.append(res);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	// Returns the error output, a newline, then the standard output of the command.
	public static String runCommand(String[] cmds) {
		Process process = null;
		InputStream errIs = null;
		InputStream inIs = null;
		// The array is the program followed by its arguments, for example {"ls", "-l"};
		// ProcessBuilder starts it directly, without a shell unless the caller names one.
		ProcessBuilder builder = new ProcessBuilder(cmds);
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			process = builder.start();
			errIs = process.getErrorStream();
			inIs = process.getInputStream();
			// the standard output is read beside the error output, so that neither pipe fills up
			final InputStream out = inIs;
			final ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
			Thread outReader = new Thread() {
				@Override
				public void run() {
					try {
						int b;
						while ((b = out.read()) != -1) {
							outBytes.write(b);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
			outReader.start();
			int b;
			// Error bytes are collected on this thread, one byte at a time, until the process
			// closes its error stream.
			while ((b = errIs.read()) != -1) {
				baos.write(b);
			}
			baos.write('\n');
			// join waits for the reader thread, so outBytes holds the whole standard output before
			// it is appended after the newline; error "x" and output "y" give "x\ny".
			outReader.join();
			outBytes.writeTo(baos);
			// The bytes are decoded with the platform default charset.
			return new String(baos.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			// Both streams are closed and the process destroyed whether the command succeeded or
			// not.
			try {
				if (errIs != null) {
					errIs.close();
				}
				if (inIs != null) {
					inIs.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (process != null) {
				process.destroy();
			}
		}
	}

	/**
	 * Returns the package name of each installed package as a raw list of strings. When
	 * isContainSystemApp is false, packages whose FLAG_SYSTEM bit is set are left out.
	 */
	public static ArrayList getInstalledPackageNames(Context ctx, boolean isContainSystemApp) {
		ArrayList packageNames = new ArrayList();
		PackageManager pm = ctx.getPackageManager();
		List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
		for (PackageInfo pi : packageInfos) {
			if (!isContainSystemApp) {
				if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1
						|| (pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 1) {
					continue;
				}
			}
			packageNames.add(pi.applicationInfo.packageName);
		}
		return packageNames;
	}

	public static void launchApp(Context ctx, String packageName) {
		PackageManager packageManager = ctx.getPackageManager();
		// getLaunchIntentForPackage returns null for a package without a launcher activity.
		Intent intent = packageManager.getLaunchIntentForPackage(packageName);
		if (intent != null) {
			ctx.startActivity(intent);
		}
	}

	/**
	 * The asset is loaded through NinePatchHelper, which turns a raw nine-patch image into a
	 * stretchable drawable. Any failure, including a missing reflective field, is printed and
	 * leaves the view's background unchanged.
	 */
	public static void setBackgroundFromAssets(Context ctx, View target, String assetName) {
		try {
			Drawable drawable = NinePatchHelper.loadDrawable(ctx, assetName);
			target.setBackgroundDrawable(drawable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the density-scaled plain bitmap, so the image is not treated as a nine-patch.
	 */
	public static void setBackgroundAsset(Context ctx, View target, String assetName) {
		Drawable drawable = AppUtils.createBitmapDrawable(ctx, assetName);
		target.setBackgroundDrawable(drawable);
	}

	/**
	 * Returns true when the mobile or the Wi-Fi network is connected or still connecting; mobile
	 * is checked first, and other network types are not checked.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// a device without a mobile radio or without Wi-Fi has no NetworkInfo for it
		NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		State gprs = mobileInfo == null ? null : mobileInfo.getState();
		State wifi = wifiInfo == null ? null : wifiInfo.getState();
		if (gprs == State.CONNECTED || gprs == State.CONNECTING) {
			return true;
		}
		if (wifi == State.CONNECTED || wifi == State.CONNECTING) {
			return true;
		}
		return false;
	}

	public static InputStream openAsset(Context context, String assetName) {
		// The asset is looked up on the class path rather than through the context, which is not
		// used; getResourceAsStream gives null for a missing name.
		return AppUtils.class.getResourceAsStream("/assets/" + assetName);
	}

	/**
	 * Decodes the asset and scales it by the display density, reduced to 70% at densities up to
	 * 1.5. Density 1.5 gives a factor of 1.05, so a 100x100 image becomes about 105x105, while
	 * density 2.0 keeps the factor 2.0 and gives 200x200. Any exception returns null.
	 */
	public static Bitmap loadScaledBitmap(Context ctx, String assetName) {
		Bitmap bitmap = null;
		try (InputStream assetInputStream = AppUtils.openAsset(ctx, assetName)) {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager manager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
			manager.getDefaultDisplay().getMetrics(metrics);
			Bitmap tmp = BitmapFactory.decodeStream(assetInputStream);
			Matrix matrix = new Matrix();
			if (metrics.density <= 1.5) {
				matrix.postScale(0.7F * metrics.density, 0.7F * metrics.density);
			} else {
				matrix.postScale(metrics.density, metrics.density);
			}
			// The last argument turns off filtering while the matrix scales the image.
			bitmap = Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(), tmp.getHeight(), matrix, false);
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Searches every installed package, system ones included, so each call queries the package
	 * manager again.
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		List<String> packageNames = getInstalledPackageNames(context, true);
		for (String name : packageNames) {
			if (name.equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	public static String getImei(Context context) {
		// The device ID is queried only while the cache is empty and a context is given; with a
		// null context the cached value, possibly empty, is returned.
		if (context != null && TextUtils.isEmpty(imei)) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
			// A null, blank or all-zero ID is replaced by a fixed fallback, which also fills the
			// cache so the query is not repeated.
			if ((imei == null) || (imei.trim().length() == 0) || (imei.matches("0+"))) {
				imei = "000000000000000";
			}
		}
		return imei;
	}

	// Reads the numeric app key from the preferences, else from the manifest meta-data.
	public static String getAppKey(Context context) {
		// The lookup is skipped when a key is cached or the context is null.
		if (context != null && TextUtils.isEmpty(appKey)) {
			try {
				SharedPreferences sp = KitUpdater.getPrefs(context);
				String keys = sp.getString("zdt_appkey", "");
				if (!keys.equals("")) {
					appKey = keys;
				} else {
					ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
					Bundle metaData = appInfo.metaData;
					if (metaData == null) {
						appKey = "00000";
						return appKey;
					}
					// Bundle.get returns null for a missing entry, so toString throws and the
					// catch below leaves appKey empty for a retry on the next call. An integer
					// meta-data value such as 12345 becomes "12345".
					appKey = metaData.get("zdt_appkey").toString();
				}
				// Keys from either source are checked: anything other than digits, such as "12a",
				// is replaced by a fixed fallback key.
				if (!appKey.matches("[0-9]+")) {
					appKey = "00000";
					return appKey;
				}
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
		return appKey;
	}
	
}
