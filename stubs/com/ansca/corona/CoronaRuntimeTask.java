// Stand-in for the engine's CoronaRuntimeTask (the engine cannot be had here).
package com.ansca.corona;

/**
 * Work that a CoronaRuntimeTaskDispatcher runs on the runtime's Lua thread.
 */
public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
