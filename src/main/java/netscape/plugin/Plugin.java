/*
 * Holds a plugin's peer id and JavaScript window; an id of zero counts as inactive.
 */
package netscape.plugin;

import netscape.javascript.JSObject;

public class Plugin
{
	int plugin_id;
	JSObject window;

	public void init()
	{
	}

	public void destroy()
	{
	}

	public int getPeer()
	{
		return plugin_id;
	}

	public JSObject getWindow()
	{
		return window;
	}

	public boolean isActive()
	{
		if (plugin_id == 0)
			return false;
		else
			return true;
	}
}
