// Stand-in for JNLua's LuaState (the engine's Lua binding, which no registry here serves). The Lua
// itself is LuaJ's; getGlobals, toFunction, value, push and pop serve the engine host stand-in.
package com.naef.jnlua;

import java.util.ArrayList;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

/**
 * A Lua state with Lua's standard libraries. Each call of a Java function has a stack of its own
 * that holds its arguments at 1..n; outside calls there is a base stack.
 */
public class LuaState {
	private final Globals fGlobals = JsePlatform.standardGlobals();
	private ArrayList<LuaValue> fStack = new ArrayList<LuaValue>();

	public Globals getGlobals() {
		return fGlobals;
	}

	/**
	 * Returns a Lua function that calls the Java function; the count it returns is how many
	 * values from the top of its stack go back to Lua.
	 */
	public LuaValue toFunction(final JavaFunction function) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				ArrayList<LuaValue> callerStack = fStack;
				fStack = new ArrayList<LuaValue>();
				try {
					for (int i = 1; i <= args.narg(); i++) {
						fStack.add(args.arg(i));
					}
					int count = function.invoke(LuaState.this);
					LuaValue[] results = new LuaValue[count];
					for (int i = 0; i < count; i++) {
						results[i] = value(i - count);
					}
					return LuaValue.varargsOf(results);
				} finally {
					fStack = callerStack;
				}
			}
		};
	}

	/**
	 * Returns the value at index, counted from 1 at the bottom or from -1 at the top; nil where
	 * there is none.
	 */
	public LuaValue value(int index) {
		int i = index > 0 ? index - 1 : fStack.size() + index;
		return i >= 0 && i < fStack.size() ? fStack.get(i) : LuaValue.NIL;
	}

	public void push(LuaValue value) {
		fStack.add(value);
	}

	public void pop(int count) {
		for (int i = 0; i < count; i++) {
			fStack.remove(fStack.size() - 1);
		}
	}

	/**
	 * Makes the global table of a dotted module name, sets each function in it under its name and
	 * pushes the table.
	 */
	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaValue table = fGlobals;
		for (String part : moduleName.split("\\.")) {
			LuaValue next = table.get(part);
			// A part that holds a value that is not a table is overwritten with a new table,
			// whereas Lua's own module registration raises a name-conflict error.
			if (!next.istable()) {
				next = new LuaTable();
				table.set(part, next);
			}
			table = next;
		}
		// The table is only set among the globals, whereas JNLua also enters it in package.loaded,
		// which require reads first.
		for (NamedJavaFunction function : functions) {
			table.set(function.getName(), toFunction(function));
		}
		push(table);
	}

	/**
	 * Returns the string or number at index as a string, else null.
	 */
	public String toString(int index) {
		LuaValue value = value(index);
		return value.isstring() ? value.tojstring() : null;
	}

	/**
	 * Returns the argument at index, or raises a Lua error that names it when it is missing or of
	 * another type. A number passes for a string, and a string that reads as a number for a number.
	 */
	private LuaValue check(int index, int type) {
		LuaValue value = value(index);
		boolean matches = type == LuaValue.TSTRING ? value.isstring()
				: type == LuaValue.TNUMBER ? value.isnumber() : value.type() == type;
		if (!matches) {
			// This message names only the argument, whereas Lua's luaL_argerror, behind JNLua's
			// checks, also names the called function.
			throw new LuaError("bad argument #" + index + " (" + LuaValue.TYPE_NAMES[type]
					+ " expected, got " + value.typename() + ")");
		}
		return value;
	}

	public String checkString(int index) {
		return check(index, LuaValue.TSTRING).tojstring();
	}

	public int checkInteger(int index) {
		return check(index, LuaValue.TNUMBER).toint();
	}

	public boolean checkBoolean(int index) {
		return check(index, LuaValue.TBOOLEAN).toboolean();
	}

	public double checkNumber(int index) {
		return check(index, LuaValue.TNUMBER).todouble();
	}

	public void pushString(String s) {
		push(LuaValue.valueOf(s));
	}

	public void pushInteger(int n) {
		push(LuaValue.valueOf(n));
	}

	public void pushBoolean(boolean b) {
		push(LuaValue.valueOf(b));
	}

	public void pushNumber(double n) {
		push(LuaValue.valueOf(n));
	}

	/**
	 * Stores the value on top in the table at index under key, and pops it.
	 */
	public void setField(int index, String key) {
		value(index).set(key, value(-1));
		pop(1);
	}
}
