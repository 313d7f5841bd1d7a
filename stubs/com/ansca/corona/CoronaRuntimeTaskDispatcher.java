// Stand-in for the engine's CoronaRuntimeTaskDispatcher (the engine cannot be had here).
package com.ansca.corona;

import com.naef.jnlua.LuaState;

/**
 * Sends tasks from any thread to the Lua thread of the runtime that owns a Lua state.
 */
public class CoronaRuntimeTaskDispatcher {
	private final CoronaRuntime fRuntime;

	/**
	 * Sends to the running runtime whose Lua state is L; to none when there is no such runtime.
	 */
	public CoronaRuntimeTaskDispatcher(LuaState L) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		fRuntime = activity != null && activity.fRuntime.getLuaState() == L ? activity.fRuntime : null;
	}

	/**
	 * Queues the task on the Lua thread; once the runtime has exited, the task is dropped.
	 */
	public void send(final CoronaRuntimeTask task) {
		if (fRuntime != null) {
			fRuntime.post(() -> task.executeUsing(fRuntime));
		}
	}
}
