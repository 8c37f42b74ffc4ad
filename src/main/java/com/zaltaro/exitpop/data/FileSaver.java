/*
 * Saves data in the app's private files directory. It first copies the data to a file named with a
 * "_tmp" suffix, then renames that file to the requested name. New content therefore appears under
 * the final name only after the copy has finished.
 */
package com.zaltaro.exitpop.data;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class FileSaver {

	/**
	 * Encodes the string as UTF-8 and passes it to saveStream; returns null only if that encoding
	 * is rejected.
	 */
	public static String saveString(Context context, String fileName, String string) {
		try {
			return saveStream(context, fileName, new ByteArrayInputStream(string.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the final path, or "Failure" when copying throws. The path is returned whether or
	 * not the rename succeeded, and with a null stream no temporary file is written.
	 */
	public static String saveStream(Context context, String fileName, InputStream is) {
		File dir = context.getFilesDir();
		File tmpPath = new File(dir, fileName + "_tmp");
		File savePathFile = new File(dir, fileName);
		// A leftover temporary file is removed first; the existing target is deleted only when no
		// temporary file was found.
		if (tmpPath.exists()) {
			tmpPath.delete();
		} else if (savePathFile.exists()) {
			savePathFile.delete();
		}

		// The data is copied in 10 KB blocks.
		byte[] buffer = new byte[10 * 1024];
		FileOutputStream fos = null;
		try {
			if (is != null) {
				tmpPath.createNewFile();
				fos = new FileOutputStream(tmpPath);
				int count;
				while ((count = is.read(buffer)) != -1) {
					fos.write(buffer, 0, count);
				}
			}
			if (fos != null) {
				fos.flush();
				fos.close();
			}
			boolean success = tmpPath.renameTo(savePathFile);
			Logger.log("saveFile(...rename=" + success);
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			return "Failure";
		}
		return savePathFile.getPath();
	}

}
