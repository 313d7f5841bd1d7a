package jp.co.caldeza.android.simgun2;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The app's downloader service, which SampleDownloader starts and binds to.
 */
public class SampleDownloaderService extends DownloaderService {
}
