/*
 * Checks that ExpansionExtractor, called from Java, writes the entries of the main or the patch
 * file of a given version into a folder, with the zips put in place by RunLua.deliver. obb and
 * read are shared with SampleDownloaderTest, and extract waits for the extracting thread so that
 * the assertions read finished files.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.caldeza.android.simgun2.ExpansionExtractor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ExpansionExtractor from a Java caller, with expansion files delivered as the store would.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpansionExtractorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes a zip named name: its entries are name and content pairs, a name ending in / a folder.
	 */
	static File obb(TemporaryFolder folder, String name, String... entries) throws Exception {
		// Each zip gets a fresh folder, so it can carry the exact file name the app looks up
		// without clashing with another zip of that name.
		File file = new File(folder.newFolder(), name);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// entries must be an even number of strings; a folder entry such as "sub/" takes an
			// empty content.
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(UTF_8));
			}
		}
		return file;
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), UTF_8);
	}

	/**
	 * Extracts and waits for the extracting thread to end; returns what extractExpansionFile said.
	 */
	static boolean extract(int version, boolean isMain, File obb, File outDir) throws Exception {
		// Any thread present after the call but not before, such as the extracting one, is joined
		// for up to 10 seconds; a thread that has already ended needs no wait.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		boolean started = new ExpansionExtractor(RuntimeEnvironment.getApplication())
				.extractExpansionFile(version, isMain, obb.length(), outDir.getPath());
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread)) {
				thread.join(10000);
			}
		}
		return started;
	}

	@Test
	public void extractsTheMainOrPatchFileOfTheGivenVersion() throws Exception {
		File main = obb(folder, "main.3.jp.co.caldeza.android.simgun2.obb", "a.txt", "main", "sub/deep/b.txt", "deep");
		File patch = obb(folder, "patch.3.jp.co.caldeza.android.simgun2.obb", "a.txt", "patch");
		RunLua.deliver(main);
		RunLua.deliver(patch);
		File mainOut = folder.newFolder();
		File patchOut = folder.newFolder();

		assertTrue(extract(3, true, main, mainOut));
		assertEquals("main", read(new File(mainOut, "a.txt")));
		assertEquals("deep", read(new File(mainOut, "sub/deep/b.txt")));
		assertTrue(extract(3, false, patch, patchOut));
		assertEquals("patch", read(new File(patchOut, "a.txt")));
		// No file of version 4 was delivered, so the test expects false.
		assertFalse(extract(4, true, main, folder.newFolder()));
	}
}
