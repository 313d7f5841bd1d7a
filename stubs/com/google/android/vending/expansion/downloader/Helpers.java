// Stand-in for the store's downloader library (Helpers), which no registry here serves.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * Names and places of expansion files, and texts for the download's state and progress.
 */
public class Helpers {
	/**
	 * main.<version>.<package>.obb, or patch.<version>.<package>.obb.
	 */
	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	/**
	 * The file's place in the expansion-file folder: <external storage>/Android/obb/<package>/.
	 */
	public static String generateSaveFileName(Context c, String fileName) {
		return Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator
				+ "obb" + File.separator + c.getPackageName() + File.separator + fileName;
	}

	/**
	 * True only when the file is there with the given size; deleteFileOnMismatch deletes a file of
	 * another size.
	 */
	public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
		File file = new File(generateSaveFileName(c, fileName));
		if (file.exists()) {
			if (file.length() == fileSize) {
				return true;
			}
			if (deleteFileOnMismatch) {
				file.delete();
			}
		}
		return false;
	}

	public static int getDownloaderStringResourceIDFromState(int state) {
		switch (state) {
		case IDownloaderClient.STATE_IDLE:
			return R.string.state_idle;
		case IDownloaderClient.STATE_FETCHING_URL:
			return R.string.state_fetching_url;
		case IDownloaderClient.STATE_CONNECTING:
			return R.string.state_connecting;
		case IDownloaderClient.STATE_DOWNLOADING:
			return R.string.state_downloading;
		case IDownloaderClient.STATE_COMPLETED:
			return R.string.state_completed;
		case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
			return R.string.state_paused_network_unavailable;
		case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
			return R.string.state_paused_by_request;
		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			return R.string.state_paused_wifi_disabled;
		case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			return R.string.state_paused_wifi_unavailable;
		case IDownloaderClient.STATE_PAUSED_ROAMING:
			return R.string.state_paused_roaming;
		case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
			return R.string.state_paused_sdcard_unavailable;
		case IDownloaderClient.STATE_FAILED_UNLICENSED:
			return R.string.state_failed_unlicensed;
		case IDownloaderClient.STATE_FAILED_FETCHING_URL:
			return R.string.state_failed_fetching_url;
		case IDownloaderClient.STATE_FAILED_CANCELED:
			return R.string.state_failed_cancelled;
		case IDownloaderClient.STATE_FAILED:
			return R.string.state_failed;
		default:
			return R.string.state_unknown;
		}
	}

	/**
	 * Kilobytes a second, from bytes a millisecond.
	 */
	public static String getSpeedString(float bytesPerMillisecond) {
		// Locale.US always gives a period as the decimal mark, whereas the library formats in the
		// default locale.
		return String.format(Locale.US, "%.2f", bytesPerMillisecond * 1000 / 1024);
	}

	/**
	 * h:mm:ss.
	 */
	public static String getTimeRemaining(long durationInMilliseconds) {
		long seconds = durationInMilliseconds / 1000;
		// This always gives hours, minutes and seconds, so 3,725,000 ms gives 1:02:05, whereas the
		// library shows HH:mm beyond an hour and mm:ss below it.
		return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/**
	 * Megabytes done of megabytes in all.
	 */
	public static String getDownloadProgressString(long overallProgress, long overallTotal) {
		return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / 1048576f, overallTotal / 1048576f);
	}
}
