// Stand-in for the engine's CoronaActivity (the engine cannot be had here).
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

/**
 * The engine's activity: it runs the main.lua that its launching intent's data names, in a runtime
 * whose `require "plugin.X"` creates Java class plugin.X.LuaLoader and calls it with the name. As in
 * the engine, Lua and the runtime's listeners run on a thread of their own, not on the UI thread.
 */
public class CoronaActivity extends Activity {
	private Handler fHandler;
	CoronaRuntime fRuntime;
	private HandlerThread fLuaThread;

	/**
	 * Posts to the UI thread.
	 */
	public Handler getHandler() {
		return fHandler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fHandler = new Handler(Looper.getMainLooper());
		CoronaEnvironment.sActivity = this;
		fLuaThread = new HandlerThread("Lua");
		fLuaThread.start();
		final LuaState L = new LuaState();
		fRuntime = new CoronaRuntime(L, new Handler(fLuaThread.getLooper()));
		final String mainLua = getIntent().getData().getPath();
		fRuntime.post(() -> {
			Globals globals = L.getGlobals();
			LuaTable searchers = (LuaTable) globals.get("package").get("searchers");
			searchers.insert(1, new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue name) {
					String className = name.tojstring() + ".LuaLoader";
					try {
						if (name.tojstring().startsWith("plugin.")) {
							return L.toFunction((JavaFunction) Class.forName(className).getDeclaredConstructor().newInstance());
						}
					} catch (ClassNotFoundException e) {
						// another searcher may find it
					} catch (ReflectiveOperationException e) {
						throw new RuntimeException(e);
					}
					return valueOf("\n\tno Java class '" + className + "'");
				}
			});
			CoronaEnvironment.tellListeners(listener -> listener.onLoaded(fRuntime));
			try {
				globals.loadfile(mainLua).call();
			} catch (LuaError e) {
				System.out.println("Runtime error: " + e.getMessage());
			}
			CoronaEnvironment.tellListeners(listener -> listener.onStarted(fRuntime));
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		fRuntime.post(() -> CoronaEnvironment.tellListeners(listener -> listener.onSuspended(fRuntime)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		fRuntime.post(() -> CoronaEnvironment.tellListeners(listener -> listener.onResumed(fRuntime)));
	}

	/**
	 * Tells the listeners, then waits for the Lua thread to end its queued work.
	 */
	@Override
	protected void onDestroy() {
		fRuntime.post(() -> CoronaEnvironment.tellListeners(listener -> listener.onExiting(fRuntime)));
		fLuaThread.quitSafely();
		try {
			fLuaThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		CoronaEnvironment.clear();
		super.onDestroy();
	}
}
