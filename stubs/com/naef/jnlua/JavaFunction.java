// Stand-in for JNLua's JavaFunction (the engine's Lua binding, which no registry here serves).
package com.naef.jnlua;

/**
 * A Java function that Lua can call. It sees the call's arguments as stack indices 1..n and
 * returns how many values from the top of the stack go back to Lua.
 */
public interface JavaFunction {
	public int invoke(LuaState L);
}
