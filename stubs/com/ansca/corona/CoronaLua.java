// Stand-in for the engine's CoronaLua helpers (the engine cannot be had here).
package com.ansca.corona;

import java.util.HashMap;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

import com.naef.jnlua.LuaState;

/**
 * Listeners, references to Lua values, and events.
 */
public class CoronaLua {
	/** The reference to no value; an event dispatched to it is dropped. */
	public static final int REFNIL = -1;

	private static final HashMap<Integer, LuaValue> sRefs = new HashMap<Integer, LuaValue>();
	private static int sNextRef = 1;

	/**
	 * True when the value at index is a function, or a table with a function under name.
	 */
	public static boolean isListener(LuaState L, int index, String name) {
		LuaValue value = L.value(index);
		return value.isfunction() || (value.istable() && value.get(name).isfunction());
	}

	/**
	 * Returns a reference to the value at index that lasts until deleteRef.
	 */
	public static int newRef(LuaState L, int index) {
		sRefs.put(sNextRef, L.value(index));
		return sNextRef++;
	}

	public static void deleteRef(LuaState L, int ref) {
		sRefs.remove(ref);
	}

	/**
	 * Pushes a new event table whose field name is the event's name.
	 */
	public static void newEvent(LuaState L, String name) {
		LuaTable event = new LuaTable();
		event.set("name", name);
		L.push(event);
	}

	/**
	 * Pops the event on top and calls the referenced listener with it: a function as f(event), a
	 * table as t[event.name](t, event). The listener's results are not kept.
	 */
	public static void dispatchEvent(LuaState L, int ref, int nresults) {
		// The engine's dispatchEvent leaves nresults results on the Lua stack; this stub ignores
		// nresults and leaves nothing there.
		LuaValue event = L.value(-1);
		L.pop(1);
		LuaValue listener = sRefs.get(ref);
		if (listener == null) {
			return;
		}
		if (listener.isfunction()) {
			listener.call(event);
		} else {
			listener.get(event.get("name")).call(listener, event);
		}
	}
}
