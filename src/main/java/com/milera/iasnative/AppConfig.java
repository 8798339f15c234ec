/*
 * Keeps process-wide static settings: mode, server address, timeout, logging flag and a size
 * limit, plus two directory paths under external storage. The two paths are built when the class
 * first loads.
 */
package com.milera.iasnative;

import android.os.Environment;

import java.io.File;

public class AppConfig {
	public static final int APP_ID = 101351;
	public static final int FROM_TYPE_SING = 1;
	public static final int FROM_TYPE_KUAIPIN = 2;
	public static final int FROM_TYPE_SJ = 3;

	public static int currentMode = 1;

	/**
	 * These initializers run when the class first loads, so any first use of AppConfig creates
	 * both folders under external storage before the value is read.
	 */
	public static String tempDir = ensureTempDir();
	public static String logDir = ensureLogDir();

	public static String serverUrl = "http://server.example/server.php";
	public static int timeout = 15;
	public static boolean enableLog = true;

	public static int maxFileSize = 1000000 * 10;

	private static String ensureLogDir() {
		String logDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ias/log/";
		File dirFile = new File(logDir);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return logDir;
	}

	private static String ensureTempDir() {
		String tempDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ias/temp/";
		File dirFile = new File(tempDir);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return tempDir;
	}
}
