// Stand-in for the store's downloader library (DownloaderServiceMarshaller), which no registry here
// serves.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * The service's end as the client sees it: its calls go to the service as messages.
 */
public class DownloaderServiceMarshaller {
	static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 1;
	static final int MSG_SET_DOWNLOAD_FLAGS = 2;
	static final int MSG_REQUEST_CLIENT_UPDATE = 3;

	public static IDownloaderService CreateProxy(final Messenger messenger) {
		return new IDownloaderService() {
			private void send(int what, int arg1, Messenger replyTo) {
				// The flags travel in arg1 here, whereas the library puts them in the message's
				// Bundle.
				Message msg = Message.obtain(null, what, arg1, 0);
				msg.replyTo = replyTo;
				try {
					messenger.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void requestContinueDownload() {
				send(MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null);
			}

			@Override
			public void setDownloadFlags(int flags) {
				send(MSG_SET_DOWNLOAD_FLAGS, flags, null);
			}

			@Override
			public void onClientUpdated(Messenger clientMessenger) {
				send(MSG_REQUEST_CLIENT_UPDATE, 0, clientMessenger);
			}
		};
	}
}
