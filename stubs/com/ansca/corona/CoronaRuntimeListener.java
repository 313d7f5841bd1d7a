// Stand-in for the engine's CoronaRuntimeListener (the engine cannot be had here).
package com.ansca.corona;

/**
 * Told of the runtime's life: loaded before main.lua runs, started after it, suspended and resumed
 * with the activity, and exiting when the activity is destroyed.
 */
public interface CoronaRuntimeListener {
	public void onLoaded(CoronaRuntime runtime);

	public void onStarted(CoronaRuntime runtime);

	public void onSuspended(CoronaRuntime runtime);

	public void onResumed(CoronaRuntime runtime);

	public void onExiting(CoronaRuntime runtime);
}
