/*
 * Stand-in for the page's JavaScript engine, handed on to Mozilla Rhino: one window (a scope
 * with the standard objects) per document, and the JavaScript objects that JSObjects hold, by
 * handle. The natives of netscape.javascript.JSObject land here through browser.c.
 */
package browser;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import netscape.javascript.JSObject;
import opera.PluginContext;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

class LiveConnect
{
	private static final Map<Integer, Scriptable> objects = new HashMap<>();
	// How many JSObjects hold each handle; a window's own handle counts one more.
	private static final Map<Integer, Integer> holders = new HashMap<>();
	private static final Map<PluginContext, Integer> windows = new WeakHashMap<>();
	private static int nextHandle = 1;

	// A new JSObject on the handle, made through its private constructor (browser.c).
	private static native JSObject wrap(int handle);

	// The handle a JSObject holds (browser.c).
	private static native int handle(JSObject object);

	static synchronized int window(PluginContext document)
	{
		Integer handle = windows.get(document);
		if (handle == null)
		{
			try (Context cx = Context.enter())
			{
				handle = register(cx.initStandardObjects(), 1);
			}
			windows.put(document, handle);
		}
		return handle;
	}

	private static int register(Scriptable object, int count)
	{
		objects.put(nextHandle, object);
		holders.put(nextHandle, count);
		return nextHandle++;
	}

	static synchronized void ref(int handle)
	{
		holders.merge(handle, 1, Integer::sum);
	}

	static synchronized void unref(int handle)
	{
		if (holders.merge(handle, -1, Integer::sum) <= 0)
		{
			holders.remove(handle);
			objects.remove(handle);
		}
	}

	static synchronized Object eval(int handle, String expression)
	{
		try (Context cx = Context.enter())
		{
			return toJava(cx.evaluateString(objects.get(handle), expression, "eval", 1, null));
		}
	}

	static synchronized Object call(int handle, String methodName, Object[] args)
	{
		try (Context cx = Context.enter())
		{
			Scriptable object = objects.get(handle);
			Object[] jsArgs = new Object[args == null ? 0 : args.length];
			for (int i = 0; i < jsArgs.length; i++)
				jsArgs[i] = toJS(args[i], object);
			return toJava(ScriptableObject.callMethod(cx, object, methodName, jsArgs));
		}
	}

	static synchronized Object getMember(int handle, String name)
	{
		try (Context cx = Context.enter())
		{
			return toJava(ScriptableObject.getProperty(objects.get(handle), name));
		}
	}

	static synchronized Object getSlot(int handle, int index)
	{
		try (Context cx = Context.enter())
		{
			return toJava(ScriptableObject.getProperty(objects.get(handle), index));
		}
	}

	static synchronized void setMember(int handle, String name, Object value)
	{
		try (Context cx = Context.enter())
		{
			Scriptable object = objects.get(handle);
			ScriptableObject.putProperty(object, name, toJS(value, object));
		}
	}

	static synchronized void setSlot(int handle, int index, Object value)
	{
		try (Context cx = Context.enter())
		{
			Scriptable object = objects.get(handle);
			ScriptableObject.putProperty(object, index, toJS(value, object));
		}
	}

	static synchronized void removeMember(int handle, String name)
	{
		ScriptableObject.deleteProperty(objects.get(handle), name);
	}

	static synchronized String toString(int handle)
	{
		try (Context cx = Context.enter())
		{
			return Context.toString(objects.get(handle));
		}
	}

	private static Object toJS(Object value, Scriptable scope)
	{
		if (value instanceof JSObject)
			return objects.get(handle((JSObject) value));
		return Context.javaToJS(value, scope);
	}

	private static Object toJava(Object value)
	{
		if (value == null || value instanceof Undefined || value == Scriptable.NOT_FOUND)
			return null;
		if (value instanceof CharSequence)
			return value.toString();
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value instanceof Scriptable)
			return wrap(register((Scriptable) value, 0));
		return value;
	}
}
