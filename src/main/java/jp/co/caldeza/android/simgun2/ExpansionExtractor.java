/*
 * Unpacks an APK expansion zip into a directory on a background thread. extractExpansionFile first
 * checks, through the downloader Helpers, that the main or patch expansion file of the given
 * version exists with the expected size. Only then does it start a thread that opens the zip and
 * copies every non-directory entry under outputDirPath. That thread creates parent directories as
 * it goes and rejects entries whose canonical path leaves the directory, via entryOutputPath. The
 * boolean result only reports whether the thread was started.
 */
package jp.co.caldeza.android.simgun2;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.android.vending.expansion.zipfile.ZipResourceFile.ZipEntryRO;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ExpansionExtractor {

	/**
	 * Context through which the expansion file name and the zip itself are resolved; set once by
	 * the constructor.
	 */
	Context context;
	
	public ExpansionExtractor(Context context){
		this.context = context;
	}
	
	/**
	 * Returns outputDirPath joined with entryName, not canonicalized, or throws when the entry's
	 * canonical path is not under the canonical output directory. The trailing separator on
	 * basePath keeps a sibling such as "/data/outer/x" from passing the prefix test for
	 * "/data/out". An entry "a/../../x" under "/data/out" resolves to "/data/x" and throws.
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
	
	public boolean extractExpansionFile(int version, boolean isMainFile, long fileSize, final String outputDirPath){
		boolean ret = false;
        
        File extDirectory = Environment.getExternalStorageDirectory();
        Log.i("HOGE","extDirectory:"+extDirectory.getPath());
		
        // The name is built from the main/patch flag and the version, and the same name is used
        // for the existence check below.
        final String apkFileName = Helpers.getExpansionAPKFileName(context, isMainFile, version);
        Log.v("HOGE","apkFileName:"+apkFileName);        
        
        final String saveFilePath = Helpers.generateSaveFileName(context, apkFileName);
        Log.v("HOGE","saveFilePath:"+saveFilePath);
        
        
        // 拡張ファイルが存在することを確認
        if(!Helpers.doesFileExist(context, apkFileName, fileSize, false)){
        	// A missing file, or one whose size differs from fileSize, leaves ret false and starts
        	// no thread.
        	Log.e("HOGE","not found apkFileName:"+apkFileName);
        }else{
        	// 拡張ファイルの中身を別スレッドで outputDirPath 以下に展開する
        	Thread t = new Thread(new Runnable() {
                public void run() {
                	try {
                		//拡張ファイルを開く
                        ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context, isMainFile ? version : 0, isMainFile ? 0 : version);
                        // Any IOException, including one thrown by entryOutputPath, ends the whole
                        // loop, so entries after the failing one are not extracted and the error
                        // is only printed.
                        for (ZipEntryRO file : expansionFile.getAllEntries()) {
                        	Log.i("HOGE","name:"+file.mFileName);
                        	// Names ending in the separator are directory entries and get no file;
                        	// their directories come from the loop below.
                        	if(!file.mFileName.endsWith(File.separator)){
                        		
                        		String writeFilePath = entryOutputPath(outputDirPath, file.mFileName);
                        		String[] path = file.mFileName.split(File.separator);
                        		String tmpPath = outputDirPath;
                        		// Creates each parent directory one level at a time, skipping the
                        		// last element, which is the file name; for example, "a/b/c.png"
                        		// makes outputDirPath/a and then outputDirPath/a/b.
                        		for(int i = 0; i < path.length - 1; i++){
                        			tmpPath += File.separator + path[i];
                        			File dir = new File(tmpPath);
                        			if(!dir.exists()){
                        				dir.mkdir();
                        			}
                        		}
                        		
	                        	//拡張ファイルからInputStreamを取得
	                            DataInputStream is = new DataInputStream(expansionFile.getInputStream(file.mFileName));
	                            int len;
	                            //ファイルに書き込みを実行

	                            OutputStream os = null;
	                            try {
	                                // An existing file at writeFilePath is replaced.
	                                os = new BufferedOutputStream(new FileOutputStream(writeFilePath));
	                                int readSize = 1024;
	                                byte[] buf = new byte[readSize];
	                                while ((len = is.read(buf)) != -1) {
	                                    os.write(buf, 0, len);
	                                }
	                            } finally {
	                                // Both streams are closed in finally, so a failed read or
	                                // write does not leave them open.
	                                is.close();
	                                if (os != null) {
	                                    os.close();
	                                }
	                            }
                        	}
                        }
					} catch (IOException e) {
						e.printStackTrace();
					}
                }
            });
            // ret turns true as soon as the thread starts, so the caller gets its result before
            // the extraction finishes.
            t.start(); // start the thread
            ret = true;
        }

		return ret;
	}
}
