/*
 * Reads an input stream fully into a byte array in 1 KB blocks, then closes it.
 */
package com.zaltaro.exitpop.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

	public static int count = 0;
	/**
	 * Returns null for a null stream, or when reading throws, since that exception is printed and
	 * buff stays null. The stream is closed in every case, and an IOException from closing still
	 * propagates.
	 */
	public static byte[] readAllBytes(InputStream is) throws IOException {

		byte[] buff = null;
		ByteArrayOutputStream baos = null;
		try {
			if (null != is) {
				baos = new ByteArrayOutputStream();
				byte[] b1 = new byte[1024];
				int len = -1;
				while ((len = is.read(b1)) != -1) {
					baos.write(b1, 0, len);
				}
				buff = baos.toByteArray();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != is) {
				is.close();
			}
			if (null != baos) {
				baos.close();
			}
		}
		return buff;
	}

}
