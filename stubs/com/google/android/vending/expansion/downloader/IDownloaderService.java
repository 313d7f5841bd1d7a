// Stand-in for the store's downloader library (IDownloaderService), which no registry here serves.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * What a client asks of the downloader service.
 */
public interface IDownloaderService {
	/** Lets the download go on over a mobile network. */
	public static final int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

	/**
	 * The library interface also has pause, abort and status calls.
	 */
	public void requestContinueDownload();

	public void setDownloadFlags(int flags);

	/**
	 * Registers the client's Messenger: the service reports to it from then on.
	 */
	public void onClientUpdated(Messenger clientMessenger);
}
