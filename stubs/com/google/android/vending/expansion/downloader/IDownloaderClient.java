// Stand-in for the store's downloader library (IDownloaderClient), which no registry here serves.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * What the downloader service tells its client: the download's state and progress.
 */
public interface IDownloaderClient {
	public static final int STATE_IDLE = 1;
	public static final int STATE_FETCHING_URL = 2;
	public static final int STATE_CONNECTING = 3;
	public static final int STATE_DOWNLOADING = 4;
	public static final int STATE_COMPLETED = 5;
	public static final int STATE_PAUSED_NETWORK_UNAVAILABLE = 6;
	public static final int STATE_PAUSED_BY_REQUEST = 7;
	public static final int STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION = 8;
	public static final int STATE_PAUSED_NEED_CELLULAR_PERMISSION = 9;
	/**
	 * From here on the numbers differ from the library's, which has more paused states before
	 * roaming.
	 */
	public static final int STATE_PAUSED_ROAMING = 10;
	public static final int STATE_PAUSED_SDCARD_UNAVAILABLE = 11;
	public static final int STATE_FAILED_UNLICENSED = 12;
	public static final int STATE_FAILED_FETCHING_URL = 13;
	public static final int STATE_FAILED_CANCELED = 14;
	public static final int STATE_FAILED = 15;

	/**
	 * Called with the service's Messenger once the client is connected to it.
	 */
	public void onServiceConnected(Messenger m);

	public void onDownloadStateChanged(int newState);

	public void onDownloadProgress(DownloadProgressInfo progress);
}
