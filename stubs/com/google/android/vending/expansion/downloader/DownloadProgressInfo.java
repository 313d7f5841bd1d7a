// Stand-in for the store's downloader library (DownloadProgressInfo), which no registry here serves.
package com.google.android.vending.expansion.downloader;

/**
 * Progress of a download or verification: bytes in all, bytes done, milliseconds left and speed in
 * bytes per millisecond.
 */
public class DownloadProgressInfo {
	public long mOverallTotal;
	public long mOverallProgress;
	public long mTimeRemaining;
	public float mCurrentSpeed;

	public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed) {
		mOverallTotal = overallTotal;
		mOverallProgress = overallProgress;
		mTimeRemaining = timeRemaining;
		mCurrentSpeed = currentSpeed;
	}
}
