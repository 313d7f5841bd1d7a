// Stand-in for the engine's CoronaRuntime (the engine cannot be had here).
package com.ansca.corona;

import android.os.Handler;

import com.naef.jnlua.LuaState;

/**
 * The runtime that CoronaActivity runs main.lua in, on a Lua thread of its own.
 */
public class CoronaRuntime {
	private final LuaState fLuaState;
	private final Handler fLuaHandler;

	CoronaRuntime(LuaState luaState, Handler luaHandler) {
		fLuaState = luaState;
		fLuaHandler = luaHandler;
	}

	public LuaState getLuaState() {
		return fLuaState;
	}

	/**
	 * Runs the work on the Lua thread, after the work queued before it; once the thread has ended,
	 * the work is dropped.
	 */
	void post(Runnable work) {
		fLuaHandler.post(work);
	}
}
