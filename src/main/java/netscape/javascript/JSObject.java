package netscape.javascript;

import java.applet.Applet;

import opera.PluginContext;

/**
 * This class allows Java code in an applet access to JavaScript code
 * in a browser.
 */

public final class JSObject
{
	/**
	 * Pointer to the native JavaScript object with which we interface.
	 */
	private int js_object;

	/*
	 * Construct an underlying JSObject from one on the JavaScript side
	 * and take a native reference to it.
	 */
	private JSObject(int jso)
	{
	    // Each JSObject takes exactly one native reference here, and finalize() releases it with
	    // unref(), so every wrapper pairs one ref() with one unref().
	    js_object = jso;
	    ref();
	}

	/**
	 * Synchronously calls a JavaScript method.
	 * <P><STRONG>Example</STRONG><P>
	 * The following example applet JavaClass calls the
	 * <CODE>document.write()</CODE> JavaScript method.
	 *
	 * <PRE COMMENT="/*******************">
	 * import java.applet.Applet;
	 * import java.awt.*;
	 * import netscape.javascript.JSObject;
	 *
	 * public class JavaClass extends Applet {
	 *     public void init() {
	 *         // get my browser
	 *         JSObject win = JSObject.getWindow(this);
	 *         // get JavaScript's document object
	 *         JSObject doc = (JSObject)win.getMember("document");
	 *         // construct Object[] containing arguments for write()
	 *         Object[] args = { "Here's some text for the JavaScript document.write" };
	 *         // call document.write
	 *         doc.call("write", args);
	 *     }
	 * }
	 * </PRE>
	 * <P>
	 * @param methodName The method name.
	 * @param args The arguments.
	 */
    public synchronized native Object call(String methodName, Object args[]);

	/**
	 * Evaluates a JavaScript expression.
	 *
	 * @param expression The expression to be evaluated.
	 */
    public synchronized native Object eval(String expression);

	/**
	 * Returns a named member of a JavaScript object.
	 *
	 * @param name The member name.
	 */
    public synchronized native Object getMember(String name);

	/**
	 * Returns the indexed member of a JavaScript object.
	 *
	 * @param index The index.
	 */
    public synchronized native Object getSlot(int index);

	/**
	 * Converses with JavaScript to obtain the window containing this
	 * applet.
	 *
	 * @param applet The applet whose Window you want to obtain.
	 */
    public static JSObject getWindow(Applet applet) {
    	// The cast assumes the applet runs under a PluginContext; any other AppletContext throws
    	// ClassCastException here.
    	PluginContext pc = (PluginContext)applet.getAppletContext();
    	if (pc == null)
    		return null;

    	int jsObj = pc.getJSWindow();

		// A native handle of 0 means no window is available, so the caller gets null rather than a
		// wrapper around nothing.
		if (jsObj != 0)
	    	return new JSObject(jsObj);
		else
			return null;
    }

	/**
	 * Deletes a named member of a JavaScript object.
	 *
	 * @param name The member name.
	 */
    public synchronized native void removeMember(String name);

	/**
	 * Sets a named member of a JavaScript object.
	 *
	 * @param name The member name.
	 * @param value The value.
	 */
    public synchronized native void setMember(String name, Object value);

	/**
	 * Sets the indexed member of a JavaScript object.
	 *
	 * @param index The index.
	 * @param value The value.
	 */
    public synchronized native void setSlot(int index, Object value);

	public synchronized native String toString();

	/**
	 * Releases the reference taken in the constructor. Anything thrown is swallowed, and if
	 * unref() throws, super.finalize() does not run.
	 */
	protected void finalize()
	{
		try {
			unref();
			super.finalize();
		}
		catch (Throwable _e) {	
		}
	}

	private synchronized native void ref();
	private synchronized native void unref();
}
