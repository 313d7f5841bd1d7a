// Stand-in for JNLua's NamedJavaFunction (the engine's Lua binding, which no registry here serves).
package com.naef.jnlua;

/**
 * A Java function with the name it is registered under.
 */
public interface NamedJavaFunction extends JavaFunction {
	public String getName();
}
