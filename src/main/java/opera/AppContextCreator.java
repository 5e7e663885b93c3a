package opera;

import sun.awt.AppContext;
import sun.awt.SunToolkit;

// Runs in the thread group of an applet class loader. Without an AppContext it makes the group's
// own; handed one (the teardown in PluginClassLoader.release()) it makes none. Either way it
// notifies syncObject at the end, where the caller waits.
class AppContextCreator extends Thread
{
	Object syncObject = new Object();
	AppContext appContext = null;

	AppContextCreator(ThreadGroup group)
	{
		super(group, "AppContextCreator");
	}

	public void run()
	{
		try
		{
			if (appContext == null)
				appContext = SunToolkit.createNewAppContext();
		}
		finally
		{
			synchronized (syncObject)
			{
				syncObject.notifyAll();
			}
		}
	}
}
