/*
 * Each test runs a small main.lua through RunLua.run and compares the whole report, printed lines
 * first and then toasts and sounds, with an exact string. runLua puts a header before the test's
 * source that requires plugin.library and records the thread running main.lua, so a callback can
 * tell whether it runs on that thread. The last test instead keeps the Lua state through a runtime
 * listener and uses it after the activity is gone.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The plug-in's Lua functions, each run from a main.lua in the engine's activity.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs the main.lua source through the example's runner; returns what it printed. The source
	 * has onLuaThread(), true on the thread that runs main.lua.
	 */
	static String runLua(TemporaryFolder folder, String source, File... obbFiles) throws Exception {
		File mainLua = folder.newFile();
		// luaThread is taken while main.lua itself runs, so onLuaThread compares later callers
		// with the thread that ran the script.
		Files.write(mainLua.toPath(), ("local library = require \"plugin.library\"\n"
				+ "local Thread = luajava.bindClass('java.lang.Thread')\n"
				+ "local luaThread = Thread:currentThread()\n"
				+ "function onLuaThread() return Thread:currentThread() == luaThread end\n" + source).getBytes(UTF_8));
		return RunLua.run(mainLua, obbFiles);
	}

	@Test
	public void requireReturnsTheLibrary() throws Exception {
		// Only function fields are listed, sorted, so adding a function to the library changes
		// this line.
		assertEquals("download init newEventSound playEventSound releaseEventSound show startEventSound\n",
				runLua(folder, "local names = {}\n"
						+ "for name, value in pairs(library) do if type(value) == 'function' then names[#names + 1] = name end end\n"
						+ "table.sort(names)\n"
						+ "print(table.concat(names, ' '))\n"));
	}

	@Test
	public void showToastsAndSendsAnEventToAFunctionOnTheLuaThread() throws Exception {
		// The event line comes before the toast line because the report puts prints first; true
		// shows the listener ran on the Lua thread.
		assertEquals("pluginlibraryevent: this is a test app on event\ttrue\ntoast: this is a test app\n",
				runLua(folder, "library.init(function(event) print(event.name .. ': ' .. event.message, onLuaThread()) end)\n"
						+ "library.show('word')\n"));
	}

	@Test
	public void initKeepsATableListenerWhenGivenNoListener() throws Exception {
		// Only one event line is expected: the later init calls, with a string and with a table
		// lacking the handler, must leave the first listener in place.
		assertEquals("true\tthis is a test app on event\ntoast: this is a test app\n",
				runLua(folder, "local listener = {}\n"
						+ "function listener:pluginlibraryevent(event) print(self == listener, event.message) end\n"
						+ "library.init(listener)\n"
						+ "library.init('not a listener')\n"
						+ "library.init({})\n"
						+ "library.show('word')\n"));
	}

	@Test
	public void wrongArgumentsRaiseLuaErrors() throws Exception {
		assertEquals("false\tbad argument #1 (string expected, got table)\n"
				+ "false\tbad argument #1 (number expected, got string)\n",
				runLua(folder, "print(pcall(library.show, {}))\n"
						+ "print(pcall(library.download, 'x', true, 1, '/tmp'))\n"));
	}

	@Test
	public void soundsPlayUntilThePoolIsReleased() throws Exception {
		// The second playEventSound, after the release, must record no sound; the recorded path is
		// the folder and the name joined as given.
		assertEquals("number\nsound: /some/dir/shot.ogg\n",
				runLua(folder, "library.startEventSound()\n"
						+ "local id = library.newEventSound('shot.ogg', '/some/dir/')\n"
						+ "print(type(id))\n"
						+ "library.playEventSound(id)\n"
						+ "library.releaseEventSound()\n"
						+ "library.playEventSound(id)\n"));
	}

	@Test
	public void exitingFreesTheListener() throws Exception {
		// An array, since the anonymous listener can only write through a final local.
		final LuaState[] luaState = new LuaState[1];
		CoronaEnvironment.addRuntimeListener(new CoronaRuntimeListener() {
			public void onLoaded(CoronaRuntime runtime) {
				luaState[0] = runtime.getLuaState();
			}

			public void onStarted(CoronaRuntime runtime) {
			}

			public void onSuspended(CoronaRuntime runtime) {
			}

			public void onResumed(CoronaRuntime runtime) {
			}

			public void onExiting(CoronaRuntime runtime) {
			}
		});
		runLua(folder, "received = 0\n"
				+ "library.init(function(event) received = received + 1 end)\n"
				+ "library.show('word')\n");
		assertEquals(1, luaState[0].getGlobals().get("received").toint());

		// The activity is destroyed; a show posted now still toasts, but its event reaches no one.
		luaState[0].getGlobals().load("plugin.library.show('again')").call();
		// The second toast is expected only after the main looper runs what show posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(1, luaState[0].getGlobals().get("received").toint());
	}
}
