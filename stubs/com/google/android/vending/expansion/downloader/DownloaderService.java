// Stand-in for the store's downloader library (DownloaderService), which no registry here serves.
// The store's licence server, which would give the download's address, always refuses here; no key
// is made for it.
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * The bound service that downloads the expansion files. Once started, it reports the licence
 * server's refusal to its client.
 */
public class DownloaderService extends Service implements IDownloaderService {
	private Messenger mClientMessenger;
	private boolean mStarted;
	private int mFlags;

	private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
				requestContinueDownload();
				break;
			case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
				setDownloadFlags(msg.arg1);
				break;
			case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
				onClientUpdated(msg.replyTo);
				break;
			}
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return mServiceMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mStarted = true;
		reportLicenceRefused();
		return START_NOT_STICKY;
	}

	@Override
	public void requestContinueDownload() {
		reportLicenceRefused();
	}

	@Override
	public void setDownloadFlags(int flags) {
		// The flags are only kept in this field and nothing reads them, whereas the library stores
		// them in its download database, where they decide whether it may download over a mobile
		// network.
		mFlags = flags;
	}

	/**
	 * A client that registers after the service was started hears of the refusal then.
	 */
	@Override
	public void onClientUpdated(Messenger clientMessenger) {
		mClientMessenger = clientMessenger;
		if (mStarted) {
			reportLicenceRefused();
		}
	}

	/**
	 * The licence server's stand-in refuses every request, so the download cannot start.
	 */
	private void reportLicenceRefused() {
		if (mClientMessenger == null) {
			return;
		}
		try {
			mClientMessenger.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED,
					IDownloaderClient.STATE_FAILED_UNLICENSED, 0));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
