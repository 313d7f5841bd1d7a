/*
 * Drives the expansion-file downloader client and the verification that follows. onCreate stores
 * one expansion file description in the static xAPKS slot and creates the client stub. It then
 * either asks the downloader service to fetch a missing file or verifies the file already present.
 * Verification runs in an AsyncTask that checks every zip entry's CRC while extracting it to the
 * output directory. Service states, download progress and verification progress all reach the
 * single OnSampleDownloaderEventListener, which must be set before onCreate because events are
 * sent to it without a null check. Callers are expected to run onCreate, then onStart and onStop
 * with the activity, and onDestroy at the end, which both cancels verification and disconnects.
 */
package jp.co.caldeza.android.simgun2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.android.vending.expansion.zipfile.ZipResourceFile.ZipEntryRO;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

public class SampleDownloader implements IDownloaderClient {
    private static final String LOG_TAG = "SampleDownloader";
    /**
     * Created by initializeDownloadUI; the lifecycle methods connect and disconnect it, and
     * onServiceConnected hands its messenger to the service.
     */
    private IStub mDownloaderClientStub;
    /**
     * Proxy to the service, set by onServiceConnected; onDownloadStateChanged uses it to resume or
     * allow cellular downloads, so it must be connected by then.
     */
    private IDownloaderService mRemoteService;
    /**
     * Last state reported through setState; starts at 0 so the first distinct state is always
     * passed on.
     */
    private int mState;
    private OnSampleDownloaderEventListener mOnSampleDownloaderEventListener;
    /**
     * Activity used for strings, the launch intent and service binding; set by onCreate.
     */
    Activity mContext;
    
    /**
     * Weight of each new speed sample in the moving average of verification speed; 0.005 makes the
     * estimate change slowly.
     */
    private static final float SMOOTHING_FACTOR = 0.005f;

    /**
     * Event names sent as the listener's status string; toString gives the stored name.
     */
    public static enum Status{
    	STATE_CHANGED("STATE_CHANGED"),
    	PROGRESS_CHANGED("PROGRESS_CHANGED"),
    	STATE_NONE("");
    	private final String name;
		private Status(String s) {
			name = s;
		}
		public String toString() {
			return this.name;
		}
		/**
		 * Maps a status string back to its constant; any unmatched string gives STATE_NONE.
		 */
		static public Status toStatus(String s){
			for(Status st : Status.values()){
				if(st.toString().equals(s)){
					return st;
				}
			}
			return STATE_NONE;
		}
    };
    
    /**
     * Receives every state change and progress update; state changes pass zero byte counts and
     * null speed and time strings.
     */
    public interface OnSampleDownloaderEventListener{
    	public void onEvent(String status,String processType,String statusText,
    		boolean isError,long totalBytes,long progressInBytes,
    		long progressInPercent,String speedString,String timeRemaining);
    }
    
    public void setOnSampleDownloaderEventListener(OnSampleDownloaderEventListener listener){
    	mOnSampleDownloaderEventListener = listener;
    }
    
    /**
     * Set by onDestroy and polled by the verification loop after each chunk.
     */
    private boolean mCancelValidation;
    
	/**
	 * Text of the last reported state, shared between setState and the verification task.
	 */
	String mStatusText = null;
	/**
	 * Sent to the listener as processType; "DOWNLOAD" until validateXAPKZipFiles switches it to
	 * "VERIFY", which then also applies to later download progress.
	 */
	private String processType = "DOWNLOAD";

    /**
     * Describes an expansion file: whether it is the main or the patch file,
     * the APK version it belongs to, its expected size and the directory its
     * contents are extracted to.
     */
    private static class XAPKFile {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;
        public final String mOutputDirPath;

        XAPKFile(boolean isMain, int fileVersion, long fileSize,final String outputDirPath) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
            mOutputDirPath = outputDirPath;
        }
    }

    /**
     * The expansion file to check; filled in by onCreate.
     */
    private static final XAPKFile[] xAPKS = new XAPKFile[1];

    /**
     * Same rule as the extractor: returns the joined path, or throws IOException when the entry's
     * canonical path leaves the output directory; the caller's catch turns that into a failed
     * verification.
     */
    private static String entryOutputPath(String outputDirPath, String entryName) throws IOException {
        String basePath = new File(outputDirPath + File.separator).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        String filePath = outputDirPath + File.separator + entryName;
        if (!new File(filePath).getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Entry is outside of the output directory: " + entryName);
        }
        return filePath;
    }
    

    
	// 状態が変わったときだけリスナーに通知する
	private void setState(int newState,boolean isError) {
		// Repeats of the current state are dropped, so the listener sees each state once per
		// change.
		if (mState != newState) {
			mState = newState;

			// The text comes from the library's string resource for that downloader state.
			mStatusText = mContext.getText(Helpers.getDownloaderStringResourceIDFromState(newState)).toString();
			mOnSampleDownloaderEventListener.onEvent(Status.STATE_CHANGED.toString(), "DOWNLOAD", mStatusText,isError, 0, 0, 0, null,null);
		}
	}

    /**
     * Returns false at the first file that is missing or has the wrong size; xAPKS[0] must already
     * be filled in by onCreate.
     */
    boolean expansionFilesDelivered() {
        for (XAPKFile xf : xAPKS) {
            
        	final String apkFileName = Helpers.getExpansionAPKFileName(mContext, xf.mIsMain, xf.mFileVersion);
            if (!Helpers.doesFileExist(mContext, apkFileName, xf.mFileSize, false)){
            	return false;
            }
        }
        return true;
    }

    /**
     * Go through each of the Expansion APK files and open each as a zip file.
     * Extract every entry to the output directory while calculating its CRC;
     * the result is false if any fail to match.
     */
    void validateXAPKZipFiles() {
    	// Set before the task runs so onPreExecute and all later events carry "VERIFY".
    	processType = "VERIFY";
        AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {

            @Override
            protected void onPreExecute() {
        		// Runs on the UI thread before doInBackground and announces the start of
        		// verification.
        		mStatusText = mContext.getText(R.string.text_verifying_download).toString();
        		mOnSampleDownloaderEventListener.onEvent(SampleDownloader.Status.STATE_CHANGED.toString(), processType, mStatusText,false, 0, 0, 0, null,null);
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                for (XAPKFile xf : xAPKS) {
                    String fileName = Helpers.getExpansionAPKFileName(mContext, xf.mIsMain, xf.mFileVersion);
                    // A missing or wrongly sized file fails verification at once.
                    if (!Helpers.doesFileExist(mContext, fileName, xf.mFileSize, false))
                        return false;
                    fileName = Helpers
                            .generateSaveFileName(mContext, fileName);
                    ZipResourceFile zrf;
                    // Reads in 256 KiB chunks; the buffer is reused for every entry of this file.
                    byte[] buf = new byte[1024 * 256];
                    try {
                        zrf = new ZipResourceFile(fileName);
                        ZipEntryRO[] entries = zrf.getAllEntries();
                        /**
                         * First calculate the total uncompressed length
                         */
                        long totalUncompressedLength = 0;
                        // The sum of uncompressed sizes is the denominator of the progress and the
                        // base of the remaining-time estimate.
                        for (ZipEntryRO entry : entries) {
                            totalUncompressedLength += entry.mUncompressedLength;
                        }
                        float averageVerifySpeed = 0;
                        long totalBytesRemaining = totalUncompressedLength;
                        long timeRemaining;
                        /**
                         * Then calculate a CRC for every file in the
                         * Zip file, comparing it to what is stored in
                         * the Zip directory. Note that for compressed
                         * Zip files we must extract the contents to
                         * do this comparison.
                         */
                        for (ZipEntryRO entry : entries) {
                            // Entries whose CRC is -1 are neither checked nor extracted.
                            if (-1 != entry.mCRC32) {
                                long length = entry.mUncompressedLength;
                                CRC32 crc = new CRC32();
                                DataInputStream dis = null;
                                
                                // For files only, checks the path stays inside the output
                                // directory and creates all parent directories with mkdirs;
                                // "a/b/c.png" makes out/a/b.
                                if(!entry.mFileName.endsWith(File.separator)){
                                	
                                	entryOutputPath(xf.mOutputDirPath, entry.mFileName);
                                	String[] path = entry.mFileName.split(File.separator);
                                	String tmpPath = xf.mOutputDirPath;
                                	for(int i = 0; i < path.length - 1; i++){
                                		tmpPath += File.separator + path[i];
                                	}
                                	File dir = new File(tmpPath);
                                	dir.mkdirs(); 
                                }
                                
                                OutputStream os = null;
                                try {
                                    dis = new DataInputStream(
                                            zrf.getInputStream(entry.mFileName));
                                    
                                    
                                    // Directory entries are read for their CRC but get no output
                                    // stream, hence the same test before each write.
                                    if(!entry.mFileName.endsWith(File.separator)){
                                    	String writeFilePath = xf.mOutputDirPath + File.separator + entry.mFileName;
                                    	os = new BufferedOutputStream(new FileOutputStream(writeFilePath));
                                    }
                                    
                                    
                                    long startTime = SystemClock.uptimeMillis();
                                    while (length > 0) {
                                        // Chunk size is the smaller of the buffer and what
                                        // remains; a 600,000-byte entry reads 262,144, then
                                        // 262,144, then 75,712 bytes.
                                        int seek = (int) (length > buf.length ? buf.length
                                                : length);
                                        // readFully fills exactly seek bytes or throws
                                        // EOFException, an IOException that fails verification.
                                        dis.readFully(buf, 0, seek);
                                        
                                        if(!entry.mFileName.endsWith(File.separator)){
                                        	os.write(buf, 0, seek);
                                        }
                                        
                                        crc.update(buf, 0, seek);
                                        length -= seek;
                                        long currentTime = SystemClock
                                                .uptimeMillis();
                                        long timePassed = currentTime
                                                - startTime;
                                        // Bytes per millisecond for this chunk alone, because
                                        // startTime is reset after each chunk; a chunk done
                                        // within a millisecond counts as one.
                                        float currentSpeedSample = (float) seek
                                                / Math.max(timePassed, 1);
                                        // The first sample seeds the average; after that each
                                        // sample moves it by 0.5 percent. With an average of 256
                                        // and a sample of 128 bytes/ms: 0.005*128 + 0.995*256 =
                                        // 255.36.
                                        if (0 != averageVerifySpeed) {
                                            averageVerifySpeed =
                                                    SMOOTHING_FACTOR
                                                            * currentSpeedSample
                                                            + (1 - SMOOTHING_FACTOR)
                                                            * averageVerifySpeed;
                                        } else {
                                            averageVerifySpeed = currentSpeedSample;
                                        }
                                        totalBytesRemaining -= seek;
                                        // Speed is in bytes per millisecond, so this gives
                                        // milliseconds; 1,000,000 bytes left at 255.36 bytes/ms is
                                        // about 3916 ms.
                                        timeRemaining = (long) (totalBytesRemaining / averageVerifySpeed);
                                        
                                        // Progress goes out after every chunk, and
                                        // onProgressUpdate delivers it on the UI thread.
                                        this.publishProgress(new DownloadProgressInfo(
                                                totalUncompressedLength,
                                                totalUncompressedLength
                                                        - totalBytesRemaining,
                                                timeRemaining,
                                                averageVerifySpeed));
                                        // Resetting startTime makes the next sample cover only the
                                        // next chunk.
                                        startTime = currentTime;
                                        // Once onDestroy sets the flag, the task stops with true
                                        // and onPostExecute shows the completed text.
                                        if (mCancelValidation)
                                            return true;
                                    }
                                    // Compared only after the whole entry is read; the first
                                    // mismatch fails verification, leaving earlier entries and the
                                    // partly written file on disk.
                                    if (crc.getValue() != entry.mCRC32) {
                                        Log.e("LVLDL",
                                                "CRC does not match for entry: "
                                                        + entry.mFileName);
                                        Log.e("LVLDL",
                                                "In file: " + entry.getZipFileName());
                                        return false;
                                    }
                                    
                                    
                                } finally {
                                    // Both streams are closed on success, on mismatch, on
                                    // cancellation and on exception.
                                    if (null != dis) {
                                        dis.close();
                                    }
                                    if(null != os){
                                    	os.close();
                                    }
                                }
                            }
                        }
                        
                    } catch (IOException e) {
                        // Any IOException, including an entry outside the output directory, fails
                        // verification.
                        e.printStackTrace();
                        return false;
                    }
                }
                return true;
            }

            @Override
            protected void onProgressUpdate(DownloadProgressInfo... values) {
                // Verification progress reuses onDownloadProgress, so the listener receives it as
                // PROGRESS_CHANGED with processType "VERIFY".
                onDownloadProgress(values[0]);
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The outcome reaches the listener as a state change, an error when it failed.
                if (result) {
                	//完了表示
                	mStatusText = mContext.getText(R.string.text_validation_complete).toString();
                	
                } else {
                	//ERR表示
                	mStatusText = mContext.getText(R.string.text_validation_failed).toString();
                }
                // isError is the inverse of the result.
                mOnSampleDownloaderEventListener.onEvent(SampleDownloader.Status.STATE_CHANGED.toString(), processType, mStatusText, !result, 0, 0, 0, null,null);
                super.onPostExecute(result);
            }

        };
        // The argument is ignored by doInBackground; execute must be called from the UI thread.
        validationTask.execute(new Object());
    }

    /**
     * Creates the stub that receives service callbacks in this object; binding happens only when
     * connect is called.
     */
    private void initializeDownloadUI() {
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
                SampleDownloaderService.class);
    }
    
    /**
     * Fills xAPKS[0], which is static, so a later onCreate on another instance replaces the file
     * every instance checks.
     */
    public void onCreate(Activity context,int fileVersion, boolean isMain, long fileSize,final String outputDirPath) {
    	mContext = context;
    	Log.i(LOG_TAG,"onCreate start");
        xAPKS[0] = new XAPKFile(isMain, fileVersion, fileSize,outputDirPath);
        
    	initializeDownloadUI();
        // A missing file starts the download; a file already present goes straight to
        // verification.
        if (!expansionFilesDelivered()) {
            try {
                Intent launchIntent = mContext.getIntent();
                // Copies the launch intent's action and categories so the notification reopens
                // with the same kind of intent.
                Intent intentToLaunchThisActivityFromNotification = new Intent(
                		mContext, this.getClass());
                intentToLaunchThisActivityFromNotification.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

                if (launchIntent.getCategories() != null) {
                    for (String category : launchIntent.getCategories()) {
                        intentToLaunchThisActivityFromNotification.addCategory(category);
                    }
                }

                // Build PendingIntent used to open this activity from Notification
                PendingIntent pendingIntent = PendingIntent.getActivity(
                		mContext,
                        0, intentToLaunchThisActivityFromNotification,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                // Request to start the download
                int startResult = DownloaderClientMarshaller
                        .startDownloadServiceIfRequired(mContext, pendingIntent,
                                SampleDownloaderService.class);

                // While a download is running, the stub is created again, and the result arrives
                // through onDownloadStateChanged.
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    // The DownloaderService has started downloading the files,
                    // show progress
                    initializeDownloadUI();
                    return;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // The exception is logged and onCreate ends without a download or verification.
                Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
                e.printStackTrace();
            }

        } else {
            validateXAPKZipFiles();

        }
	}

    /**
     * Connect the stub to our service on start.
     */
    public void onStart() {
    	if (null != mDownloaderClientStub) {
    		mDownloaderClientStub.connect(mContext);
        }
    }

    /**
     * Disconnect the stub from our service on stop
     */
    public void onStop() {
        if (null != mDownloaderClientStub) {
        	mDownloaderClientStub.disconnect(mContext);
        }
    }

    /**
     * Critical implementation detail. In onServiceConnected we create the
     * remote service and marshaler. This is how we pass the client information
     * back to the service so the client can be properly notified of changes. We
     * must do this every time we reconnect to the service.
     */
    @Override
    public void onServiceConnected(Messenger m) {
        // The proxy is rebuilt on every connection and given this client's messenger so the
        // service can send updates.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }
    
    /**
     * Counts reconnect attempts after failed states; see the STATE_FAILED case.
     */
    int mRetryCount = 0;

    /**
     * Maps each download state to an error flag and reports it through
     * setState. A completed download starts the verification instead.
     */
    @Override
    public void onDownloadStateChanged(int newState) {
    	// States without an explicit error flag are reported as non-errors; unknown states fall to
    	// default and count as errors.
    	boolean isError = false;
        switch (newState) {
        case IDownloaderClient.STATE_IDLE:
            // STATE_IDLE means the service is listening, so it's
            // safe to start making remote service calls.
            break;
        case IDownloaderClient.STATE_DOWNLOADING:
            break;

        // Fetching and connecting are normal progress and only update the text.
        case IDownloaderClient.STATE_FETCHING_URL:
        case IDownloaderClient.STATE_CONNECTING:
            break;

        // mIsDownloadComplete makes verification start only once per instance. The 1 second sleep
        // blocks the thread that delivers this callback.
        case IDownloaderClient.STATE_COMPLETED:
        	//完了表示
        	if(!mIsDownloadComplete){
        		try {
					// An interrupt during the sleep is ignored and verification still starts.
					Thread.sleep(1000);
				} catch (Exception e) {}
        		mIsDownloadComplete = true;
        		validateXAPKZipFiles();
        		
        	}
        	// Returns without setState, so COMPLETED itself never reaches the listener; the
        	// verification events take its place.
        	return;

        // Pauses for network loss, user request, roaming or missing storage are reported as
        // errors.
        case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
        case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
            isError = true;
            break;
        case IDownloaderClient.STATE_PAUSED_ROAMING:
        case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
            isError = true;
            break;
        case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
        case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            // 確認せずにモバイル回線でのダウンロードを許可して再開する
            isError = false;
            
            // Both cellular states are answered by allowing cellular downloads and asking the
            // service to continue; mRemoteService must be connected.
            mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
            mRemoteService.requestContinueDownload();
            break;

        // Licence failure and cancellation are final and reported as errors.
        case IDownloaderClient.STATE_FAILED_UNLICENSED:
        case IDownloaderClient.STATE_FAILED_CANCELED:
            isError = true;
            break;

        // 4回まで再接続を試みる
        case IDownloaderClient.STATE_FAILED_FETCHING_URL :
        case IDownloaderClient.STATE_FAILED :
        	// At most 4 retries over the life of this object, because mRetryCount is never
        	// reset. After that, failure is reported as an error.
        	if (mRetryCount < 4) {
        		mRetryCount++;
	        	// Reconnects the stub and asks the service to resume; for example, the fifth
	        	// failure skips this and reports an error.
	        	mDownloaderClientStub.connect(mContext);
	        	mRemoteService.requestContinueDownload();
	    	} else {
	    		isError = true;
	    	}
	    	break;

        default:
            isError = true;
        }
        setState(newState,isError);
	}

    /**
     * Passes the progress info object sent from the downloader service, or
     * from the verification, on to the listener.
     */

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Speed and remaining time are formatted by Helpers; verification passes bytes per
        // millisecond and milliseconds.
        String currentSpeedText = Helpers.getSpeedString(progress.mCurrentSpeed);
        String remainingTimeText = Helpers.getTimeRemaining(progress.mTimeRemaining);
		long totalBytes = progress.mOverallTotal;
		long progressInBytes = progress.mOverallProgress;
		// Integer percentage; 50 of 200 bytes gives 5000 / 200 = 25. mOverallTotal must be
		// nonzero.
		long progressInPercent = (progress.mOverallProgress * 100) / progress.mOverallTotal;
    	String progressText = Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal);

    	mOnSampleDownloaderEventListener.onEvent(Status.PROGRESS_CHANGED.toString(), processType, progressText,
    			false, totalBytes, progressInBytes, progressInPercent, currentSpeedText, remainingTimeText);

    }
    
    public void onDestroy(){
    	// Stops a running verification at its next chunk before disconnecting from the service.
    	mCancelValidation = true;
    	if (null != mDownloaderClientStub) {
    		mDownloaderClientStub.disconnect(mContext);
        }
    }
    
    /**
     * Set on the first COMPLETED state so that repeated COMPLETED callbacks start no further
     * verification.
     */
    boolean mIsDownloadComplete = false;
}
