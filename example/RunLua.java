/*
 * Drives the engine's activity until no thread has work left, then builds a report from what was
 * printed and what the shadows recorded. run copies expansion files into place, registers a real
 * downloader service for bindService, moves AsyncTask work onto counted threads and captures
 * System.out. Its loop then hands recorded startService intents to the service and idles the main
 * and other loopers until all are quiet or a minute has passed. The shadow classes fill the static
 * lists seen and started, which run clears at its start, so two runs must not overlap in one
 * process.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.widget.Toast;

import com.ansca.corona.CoronaActivity;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.caldeza.android.simgun2.SampleDownloaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs a main.lua in the engine's activity under Robolectric (the Android host), doing the Android
 * system's and the store's part, and prints what Lua printed, each toast shown and each sound
 * played:
 * mvn test -Dtest=RunLua [-Dlua=FILE] [-Dobb=FILE[,FILE...]]
 */
@RunWith(RobolectricTestRunner.class)
public class RunLua {
	/** The toasts shown and the sounds played, in order; the shadows below record them. */
	static final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
	/** The intents of startService calls not yet handed to the service. */
	static final List<Intent> started = new ArrayList<Intent>();

	@Test
	public void main() throws Exception {
		List<File> obbFiles = new ArrayList<File>();
		// With no obb property the split gives one empty name, which is skipped; empty names
		// between commas are skipped too, so -Dobb=a.obb,,b.obb delivers two files.
		for (String name : System.getProperty("obb", "").split(",")) {
			if (!name.isEmpty()) {
				obbFiles.add(new File(name));
			}
		}
		System.out.print(run(new File(System.getProperty("lua", "example/main.lua")), obbFiles.toArray(new File[0])));
	}

	/**
	 * Puts each file into the app's expansion-file folder under its own name, as the store would.
	 */
	public static void deliver(File obbFile) throws Exception {
		// The file keeps its own name, so it is found only when that name is the one the app looks
		// up, such as the main.3 names the tests build.
		File target = new File(Helpers.generateSaveFileName(RuntimeEnvironment.getApplication(), obbFile.getName()));
		target.getParentFile().mkdirs();
		Files.copy(obbFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Runs mainLua until no work is left, then pauses and destroys the activity. Returns what Lua
	 * printed, then a line for each toast shown and each sound played.
	 */
	public static String run(File mainLua, File... obbFiles) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (File obbFile : obbFiles) {
			deliver(obbFile);
		}
		// bindService reaches a real downloader service, as Android would.
		Intent serviceIntent = new Intent(app, SampleDownloaderService.class);
		SampleDownloaderService service = Robolectric.buildService(SampleDownloaderService.class, serviceIntent).create().get();
		// Registers the service's binder so that bindService for this component connects to it;
		// the service is created but not started, and start intents reach it only from the loop
		// below.
		shadowOf(app).setComponentNameAndServiceForBindService(serviceIntent.getComponent(), service.onBind(serviceIntent));
		// Background tasks run on threads that are counted, so that the run can wait for them.
		final AtomicInteger running = new AtomicInteger();
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			// Counted before the thread starts, so the loop never sees zero while a task is about
			// to begin; the finally lets a task that throws still count down.
			running.incrementAndGet();
			new Thread(() -> {
				try {
					task.run();
				} finally {
					running.decrementAndGet();
				}
			}).start();
		});
		seen.clear();
		started.clear();
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Autoflush puts each println straight into the buffer; anything printed through
		// System.out until it is restored, including the activity's Runtime error line, goes into
		// the report.
		System.setOut(new PrintStream(printed, true));
		try {
			Intent intent = new Intent(app, CoronaActivity.class).setData(Uri.fromFile(mainLua));
			ActivityController<CoronaActivity> controller = Robolectric.buildActivity(CoronaActivity.class, intent).setup();
			ShadowLooper looper = shadowOf(Looper.getMainLooper());
			long deadline = System.currentTimeMillis() + 60000;
			boolean done = false;
			while (!done) {
				if (System.currentTimeMillis() > deadline) {
					seen.add("deadline passed: work was still running");
					break;
				}
				// Intents recorded by StartedServices are handed over here, on the test thread;
				// those for other components are dropped without being run.
				while (!started.isEmpty()) {
					Intent start = started.remove(0);
					if (start.getComponent().equals(serviceIntent.getComponent())) {
						service.onStartCommand(start, 0, 1);
					}
				}
				looper.idle();
				// The engine's Lua thread, and any other, runs until it waits for work.
				boolean othersIdle = true;
				for (Looper other : ShadowLooper.getAllLoopers()) {
					if (other != Looper.getMainLooper() && other.getThread().isAlive()) {
						shadowOf(other).idle();
						othersIdle &= shadowOf(other).isIdle();
					}
				}
				// All conditions are read after this pass's idling; work that one thread posts to
				// another keeps some condition false, so the loop goes round again.
				done = running.get() == 0 && looper.isIdle() && othersIdle && started.isEmpty();
				Thread.sleep(5);
			}
			// Destroying tells the listeners and ends the activity's Lua thread while System.out
			// is still captured.
			controller.pause().stop().destroy();
		} finally {
			System.setOut(out);
		}
		// Printed text always comes first and the recorded lines after it, so the report does not
		// show how prints and toasts interleaved in time.
		StringBuilder report = new StringBuilder(printed.toString());
		for (String line : seen) {
			report.append(line).append('\n');
		}
		return report.toString();
	}

	/**
	 * Records each startService intent for the run loop and still calls Robolectric's own
	 * startService, so its bookkeeping is unchanged.
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class StartedServices extends ShadowContextImpl {
		@Implementation
		@Override
		protected ComponentName startService(Intent service) {
			started.add(service);
			return super.startService(service);
		}
	}

	@Implements(Toast.class)
	public static class ShownToasts extends ShadowToast {
		@Implementation
		@Override
		protected void show() {
			super.show();
			seen.add("toast: " + getTextOfLatestToast());
		}
	}

	@Implements(SoundPool.class)
	public static class PlayedSounds extends ShadowSoundPool {
		/**
		 * One map per shadowed pool, so an id resolves only in the pool that loaded it; an unknown
		 * id is reported as sound: null.
		 */
		private final HashMap<Integer, String> paths = new HashMap<Integer, String>();

		@Implementation
		@Override
		protected int load(String path, int priority) {
			int soundId = super.load(path, priority);
			paths.put(soundId, path);
			return soundId;
		}

		@Implementation
		@Override
		protected int _play(int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate, int playerIId) {
			seen.add("sound: " + paths.get(soundId));
			return super._play(soundId, leftVolume, rightVolume, priority, loop, rate, playerIId);
		}
	}
}
