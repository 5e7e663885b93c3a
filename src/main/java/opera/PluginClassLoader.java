/*
 * Loads applet classes from added jar URLs and keeps one thread group and AppContext while any
 * user holds the loader. grab counts a user and builds them on demand; the last release disposes
 * and expires the AppContext and interrupts the group's threads. Signed code passing the
 * certificate check gets all permissions.
 */
package opera;

import java.net.URL;
import java.net.URLClassLoader;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;

import sun.applet.AppletThreadGroup;
import sun.awt.AppContext;

public class PluginClassLoader extends URLClassLoader
{
	private URL codeBase;

    public PluginClassLoader(URL url)
    {
		// Starts with no URLs; jars arrive through addJar, and the system class loader is the
		// parent.
		super(new URL[0], ClassLoader.getSystemClassLoader(), new StreamHandlerFactory());
		codeBase = url;
    }

	public void addJar(URL aUrl)
	{
		addURL(aUrl);
	}

    private ThreadGroup threadGroup = null;

    ThreadGroup getThreadGroup() {
	try {
	    // A destroyed group is replaced too, so grabbing after a teardown yields a fresh group and
	    // AppContext.
	    if (threadGroup == null || threadGroup.isDestroyed()) {

			// create thread group
	    	threadGroup = new AppletThreadGroup(codeBase + "-threadGroup");

			// create appcontext
			AppContextCreator appContextCreator = new AppContextCreator(threadGroup);
			synchronized ( appContextCreator.syncObject ) {
				appContextCreator.start();

				try {
					// An interruption only stops the wait; appContext is then read as the creator
					// left it.
					appContextCreator.syncObject.wait();
				}
				catch(InterruptedException e) 
				{
				}

				appContext = appContextCreator.appContext;
				appContextCreator = null;
			}
	    }
	}
	catch(Exception e) 
	{
		e.printStackTrace(System.err);
	}

	return threadGroup;
    }

    private AppContext appContext = null;
	private int usageCount = 0;

    protected void grab() {
		usageCount++;
		getThreadGroup();
    }

	protected void release() 
	{
		// Only the last user tears down: a count of 2 drops to 1, while 1 or 0 dismantles
		// everything and resets the count.
		if (usageCount > 1)
			usageCount--;
		else 
		{
			// Dispose of AppContext
			if (appContext != null)
			{
				try 
				{
					appContext.dispose();
				}
				catch(java.lang.IllegalThreadStateException _e) 
				{
				}
			}

			// Expire AppContext
			if (appContext != null) 
			{
				AppContextCreator appContextDestroyer = new AppContextCreator(threadGroup);
				synchronized ( appContextDestroyer.syncObject ) {
					appContextDestroyer.appContext = appContext;
					appContextDestroyer.start();
		
					try {
						appContextDestroyer.syncObject.wait();
					}
					catch(InterruptedException e) 
					{
					}
					appContextDestroyer = null;
				}
			}

			if (threadGroup != null) 
			{
				Thread[] threadList = new Thread[threadGroup.activeCount()];
				// activeCount is an estimate, so only the nThread entries that enumerate filled
				// are interrupted.
				int nThread = threadGroup.enumerate(threadList);
				for (int i = 0; i < nThread; i++)
				{
					try 
					{
						// Interrupt the remaining threads so sleeping or
						// looping applet threads get a chance to finish.
						threadList[i].interrupt();
					}
					catch(Throwable e) 
					{
						e.printStackTrace(System.err);
					}
				}
			}

			usageCount = 0;
			appContext = null;
			threadGroup = null;
		}
	}

	public AppContext getAppContext()
	{
		return appContext;
	}

/////////////////////////////////////////////////////////////////////

    private static RuntimePermission usePolicyPermission =
    	new RuntimePermission("usePolicy");

    public PermissionCollection getPermissions(CodeSource cs) {
    	PermissionCollection perms = super.getPermissions(cs);

		// Only signed code whose permissions lack usePolicy reaches the certificate check.
		if (cs.getCertificates() != null && !perms.implies(usePolicyPermission))
		{
			if (allPermissionsGranted(cs)) 	{
				perms.add(new AllPermission());
			}
		}
	
		return perms;
    }
	
	boolean allPermissionsGranted( CodeSource cs ) {
		return CertificateHandler.checkCertificates(cs);
	}
}
