// Stand-in for the engine's CoronaRuntime (the engine cannot be had here).
package com.ansca.corona;

import com.naef.jnlua.LuaState;

/**
 * The runtime that CoronaActivity runs main.lua in.
 */
public class CoronaRuntime {
	private final LuaState fLuaState;

	CoronaRuntime(LuaState luaState) {
		fLuaState = luaState;
	}

	public LuaState getLuaState() {
		return fLuaState;
	}
}
