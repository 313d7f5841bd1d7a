// Stand-in for the store's downloader library (IStub), which no registry here serves.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * The client's end of the connection to the downloader service.
 */
public interface IStub {
	public Messenger getMessenger();

	public void connect(Context c);

	public void disconnect(Context c);
}
