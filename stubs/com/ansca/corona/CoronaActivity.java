// Stand-in for the engine's CoronaActivity (the engine cannot be had here).
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

/**
 * The engine's activity: it runs the main.lua that its launching intent's data names, in a runtime
 * whose `require "plugin.X"` creates Java class plugin.X.LuaLoader and calls it with the name.
 */
public class CoronaActivity extends Activity {
	private Handler fHandler;
	private CoronaRuntime fRuntime;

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
		final LuaState L = new LuaState();
		fRuntime = new CoronaRuntime(L);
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
		globals.loadfile(getIntent().getData().getPath()).call();
		CoronaEnvironment.tellListeners(listener -> listener.onStarted(fRuntime));
	}

	@Override
	protected void onPause() {
		super.onPause();
		CoronaEnvironment.tellListeners(listener -> listener.onSuspended(fRuntime));
	}

	@Override
	protected void onResume() {
		super.onResume();
		CoronaEnvironment.tellListeners(listener -> listener.onResumed(fRuntime));
	}

	@Override
	protected void onDestroy() {
		CoronaEnvironment.tellListeners(listener -> listener.onExiting(fRuntime));
		CoronaEnvironment.clear();
		super.onDestroy();
	}
}
