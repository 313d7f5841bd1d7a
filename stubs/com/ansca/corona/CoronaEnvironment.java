// Stand-in for the engine's CoronaEnvironment (the engine cannot be had here).
package com.ansca.corona;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * The running activity, and the listeners of its runtime.
 */
public class CoronaEnvironment {
	static CoronaActivity sActivity;
	private static final ArrayList<CoronaRuntimeListener> sListeners = new ArrayList<CoronaRuntimeListener>();

	public static CoronaActivity getCoronaActivity() {
		return sActivity;
	}

	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		sListeners.add(listener);
	}

	/**
	 * Tells each listener, including one that another listener adds while it is told.
	 */
	static void tellListeners(Consumer<CoronaRuntimeListener> call) {
		for (int i = 0; i < sListeners.size(); i++) {
			call.accept(sListeners.get(i));
		}
	}

	/**
	 * The runtime has exited: its activity and listeners are forgotten.
	 */
	static void clear() {
		sActivity = null;
		sListeners.clear();
	}
}
