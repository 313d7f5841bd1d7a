// Stand-in for the store's expansion zip library (ZipResourceFile), which no registry here serves;
// java.util.zip reads the zip.
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The entries of one or more zip files read as one; an entry of a file added later stands over
 * the entry of the same name before it.
 */
public class ZipResourceFile {
	public static final class ZipEntryRO {
		public final String mFileName;
		public final long mUncompressedLength;
		public final long mCRC32;
		final ZipFile mZipFile;
		final ZipEntry mEntry;

		ZipEntryRO(ZipFile zipFile, ZipEntry entry) {
			mFileName = entry.getName();
			mUncompressedLength = entry.getSize();
			mCRC32 = entry.getCrc();
			mZipFile = zipFile;
			mEntry = entry;
		}

		public String getZipFileName() {
			return mZipFile.getName();
		}
	}

	private final LinkedHashMap<String, ZipEntryRO> mEntries = new LinkedHashMap<String, ZipEntryRO>();

	public ZipResourceFile(String zipFileName) throws IOException {
		addPatchFile(zipFileName);
	}

	void addPatchFile(String zipFileName) throws IOException {
		ZipFile zipFile = new ZipFile(zipFileName);
		for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();) {
			ZipEntry entry = e.nextElement();
			mEntries.put(entry.getName(), new ZipEntryRO(zipFile, entry));
		}
	}

	public ZipEntryRO[] getAllEntries() {
		return mEntries.values().toArray(new ZipEntryRO[0]);
	}

	/**
	 * The entry's uncompressed content, or null when there is no entry of that name.
	 */
	public InputStream getInputStream(String assetPath) throws IOException {
		ZipEntryRO entry = mEntries.get(assetPath);
		return entry == null ? null : entry.mZipFile.getInputStream(entry.mEntry);
	}
}
