// Stand-in for the store's expansion zip library (APKExpansionSupport), which no registry here
// serves.
package com.android.vending.expansion.zipfile;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {
	/**
	 * The main and the patch file of those versions (a version of 0 or less asks for none) from
	 * the expansion-file folder, read as one with the patch's entries over the main's; null when
	 * neither is there.
	 */
	public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
			throws IOException {
		ZipResourceFile zipResourceFile = null;
		int[] versions = { mainVersion, patchVersion };
		for (int i = 0; i < versions.length; i++) {
			if (versions[i] <= 0) {
				continue;
			}
			// The library finds no files unless external storage is mounted; this stub checks no
			// storage state.
			String path = Helpers.generateSaveFileName(ctx, Helpers.getExpansionAPKFileName(ctx, i == 0, versions[i]));
			if (!new File(path).isFile()) {
				continue;
			}
			if (zipResourceFile == null) {
				zipResourceFile = new ZipResourceFile(path);
			} else {
				zipResourceFile.addPatchFile(path);
			}
		}
		return zipResourceFile;
	}
}
