/*
 * Accepts plain files whose names end in ".apk"; showDialog uses it to list the APKs at the top
 * level of external storage.
 */
package com.zaltaro.exitpop;

import java.io.File;
import java.io.FileFilter;

/**
 * APK文件过滤器<br>
 */

class ApkFileFilter implements FileFilter {
	final StartPopupDialog popup;

	ApkFileFilter(StartPopupDialog popup) {
		this.popup = popup;
	}

	/**
	 * 测试指定的文件是否满足过滤条件<br>
	 * @param f 一个要筛选的文件
	 * @return true 将这个文件放入到要列出的结果数组中
	 */
	@Override
	public boolean accept(File f) {
		// Directories are rejected even when their names match, and the match is case-sensitive,
		// so ".APK" is not accepted.
		return !f.isDirectory() && f.getName().matches("^.*?\\.(apk)$");
	}
}
