/*
 * Tests library.download from Lua through LuaLoaderTest.runLua, with a listener that prints each
 * event's fields separated by tabs, and tests SampleDownloader directly with a plain Activity. The
 * Lua cases cover a delivered file being verified and unpacked, a missing file being refused, and
 * a zip entry that points above the output folder. The last case counts bound connections to check
 * how often a failed state is retried.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.caldeza.android.simgun2.SampleDownloader;
import jp.co.caldeza.android.simgun2.SampleDownloaderService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * library.download from a main.lua: verify and unpack a delivered expansion file, or download a
 * missing one; and the rules of SampleDownloader beneath it.
 */
@RunWith(RobolectricTestRunner.class)
public class SampleDownloaderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs download(3, true, size, outDir) with a listener that prints each event, and says so
	 * when one comes on another thread than Lua's.
	 */
	private String download(long size, File outDir, File... obbFiles) throws Exception {
		// outDir goes inside a single-quoted Lua string, so its path must hold no quote or
		// backslash.
		return LuaLoaderTest.runLua(folder, "library.init(function(e)\n"
				+ "if not onLuaThread() then print('off the Lua thread') end\n"
				+ "print(e.eventName, e.eventType, e.eventMessage or e.percent, e.isError) end)\n"
				+ "library.download(3, true, " + size + ", '" + outDir + "')\n", obbFiles);
	}

	@Test
	public void downloadVerifiesAndUnpacksADeliveredFile() throws Exception {
		File obb = ExpansionExtractorTest.obb(folder, "main.3.jp.co.caldeza.android.simgun2.obb",
				"a.txt", "hello", "sub/", "", "sub/deep/b.txt", "world");
		File outDir = folder.newFolder();
		String printed = download(obb.length(), outDir, obb);
		assertTrue(printed, printed.startsWith("STATE_CHANGED\tVERIFY\tVerifying the download\tfalse\n"));
		assertTrue(printed, printed.endsWith("PROGRESS_CHANGED\tVERIFY\t100\tnil\n"
				+ "STATE_CHANGED\tVERIFY\tThe download is verified\tfalse\n"));
		// With the file present, the test expects no event to mention a download.
		assertFalse(printed, printed.contains("DOWNLOAD"));
		assertEquals("hello", ExpansionExtractorTest.read(new File(outDir, "a.txt")));
		assertEquals("world", ExpansionExtractorTest.read(new File(outDir, "sub/deep/b.txt")));
	}

	@Test
	public void downloadOfAMissingFileIsRefusedByTheLicenceServer() throws Exception {
		// No file is delivered here, so the expected single line is the refusal, marked as an
		// error.
		assertEquals("STATE_CHANGED\tDOWNLOAD\tDownload failed: this copy of the app is not licensed\ttrue\n",
				download(10, folder.newFolder()));
	}

	@Test
	public void anEntryLeadingOutsideTheOutputDirIsRefusedByBothPaths() throws Exception {
		File obb = ExpansionExtractorTest.obb(folder, "main.3.jp.co.caldeza.android.simgun2.obb", "../x", "out");
		// A subfolder is used so that ../x would land in the test's own folder, where its absence
		// can be checked.
		File outDir = new File(folder.newFolder(), "out");
		outDir.mkdir();
		String printed = download(obb.length(), outDir, obb);
		assertFalse(printed, printed.contains("PROGRESS_CHANGED"));
		assertTrue(printed, printed.endsWith("STATE_CHANGED\tVERIFY\tThe download could not be verified\ttrue\n"));
		// The result is not checked; only that nothing was written above outDir.
		ExpansionExtractorTest.extract(3, true, obb, outDir);
		assertFalse(new File(outDir.getParentFile(), "x").exists());
	}

	@Test
	public void failedStateAsksTheServiceToContinueFourTimesAndRepeatsReachTheListenerOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent serviceIntent = new Intent(app, SampleDownloaderService.class);
		// The same binding RunLua.run sets up, since this test drives SampleDownloader without it.
		shadowOf(app).setComponentNameAndServiceForBindService(serviceIntent.getComponent(),
				Robolectric.buildService(SampleDownloaderService.class, serviceIntent).create().get().onBind(serviceIntent));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> events = new ArrayList<String>();
		SampleDownloader downloader = new SampleDownloader();
		downloader.setOnSampleDownloaderEventListener((status, processType, statusText, isError, totalBytes,
				progressInBytes, progressInPercent, speedString, timeRemaining) -> events.add(status + " " + statusText));
		downloader.onCreate(activity, 3, true, 10, folder.newFolder().getPath());
		downloader.onStart();
		shadowOf(Looper.getMainLooper()).idle();
		// Connections already bound after onStart, the baseline for the count below.
		int connections = shadowOf(app).getBoundServiceConnections().size();
		for (int i = 0; i < 6; i++) {
			downloader.onDownloadStateChanged(IDownloaderClient.STATE_FAILED);
		}
		// Six failed states but four more connections: the test expects retries to stop after the
		// fourth.
		assertEquals(connections + 4, shadowOf(app).getBoundServiceConnections().size());
		// Each retry asks the service to continue, and its licence server refuses again.
		shadowOf(Looper.getMainLooper()).idle();
		// Two events only: each distinct state reaches the listener once, however often it
		// repeats.
		assertEquals("[STATE_CHANGED Download failed, STATE_CHANGED Download failed: this copy of the app is not licensed]",
				events.toString());
	}
}
