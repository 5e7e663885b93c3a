package opera;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AllPermission;
import java.security.Permission;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import sun.applet.AppletAudioClip;
import sun.awt.image.URLImageSource;

public class PluginContext implements AppletContext
{
	// Global object reference to execute mutual exclusion
	// around native calls into Opera. Used in several functions
	// to prevent race conditions.

	protected static Object opera_mutex = new Object();

	// This is a cache for audio clips, so that if the user asks
	// for the same clip twice, we don't always re-download. The
	// AudioClips are indexed by URL in this hashtable.

	private static Hashtable audioCache = new Hashtable();

	// Several applets can be running in one browser. This hashtable
	// stores all the PluginPanels (indexed by their instance id)

	private Hashtable panels = new Hashtable();

	// Streams that the document's applets share, indexed by key.
	private Hashtable streams = new Hashtable();
	/**
	 * This is the key under which PluginContextManager stores this context. deleteContext()
	 * removes by it, so it must not change while the context is registered.
	 */
	public int document_ptr = 0;
	private int nextInstance = 0;
    private PluginClassLoader loader = null;

  public PluginContext(int id)
	{
		document_ptr = id;
	}

	/*
	 * Get an applet by name. This function interrogates the running
	 * applets in the document for a matching name. All running
	 * applets should be in the collection.
	 *
	 * @param name The name of the applet
	 *
	 * @return the named applet, or null if it is not found
	 */
	public Applet getApplet(String name)
	{
		Enumeration e;

		// Matching is case-insensitive: newPanel() lowers parameter keys, and both names are
		// lowered here. A null name throws NullPointerException.
		name = name.toLowerCase();
		// Only the call to elements() is made under the lock; the walk below is not.
		synchronized (panels)
		{
			e = panels.elements();
		}
		while (e.hasMoreElements())
		{
			PluginPanel p = (PluginPanel) e.nextElement();
			String appletName = p.getParameter("name");
			if (appletName != null)
				appletName = appletName.toLowerCase();

			// equals(null) is false, so panels without a name parameter never match.
			if (name.equals(appletName))
			{
				return p.getApplet();
			}
		}
		return null;
	}

	/*
	 * Returns an enumeration of the applets that happen to be running
	 * here now. All running applets in the document should be in the
	 * enumeration.
	 *
	 * @return an enumeration of the applets
	 */
	public Enumeration getApplets()
	{
		Vector res = new Vector();
		Enumeration e;

		synchronized (panels)
		{
			e = panels.elements();
		}
		while (e.hasMoreElements())
		{
			PluginPanel p = (PluginPanel) e.nextElement();
			res.addElement(p.getApplet());
		}
		return res.elements();
	}

	/*
	 * Get an Audioclip from the specified URL
	 *
	 * @param url The URL pointing to the audioclip
	 *
	 * @return The audioclip
	 */
	public AudioClip getAudioClip(URL url)
	{
		// The permission check runs before the cache lookup, so even a cached clip is returned
		// only to callers allowed to connect to its URL.
		checkConnect(url);

		// The cache is static, so clips are shared by all contexts and keyed by URL.
		synchronized (audioCache)
		{
			AudioClip res = (AudioClip) audioCache.get(url);

			if (res == null)
			{
				res = new AppletAudioClip(url);
				audioCache.put(url, res);
			}
			return res;
		}
	}

	/*
	 * Get an Image from the specified URL
	 *
	 * @param url The URL pointing to the image
	 *
	 * @return The image
	 */

	private static Hashtable imageCache = new Hashtable();

	public Image getImage(URL url)
	{
		// As for audio clips, a cached image is returned only to callers allowed to connect to its
		// URL.
		checkConnect(url);

		synchronized (imageCache)
		{
			// The cache is static, so repeated requests for one URL from any context return the
			// same Image.
			Image res = (Image) imageCache.get(url);

			if (res == null)
			{
				res = Toolkit.getDefaultToolkit().createImage(new URLImageSource(url));
				imageCache.put(url, res);
			}

			return res;
		}
	}

	/*
	 * Ask the browser to process the specified URL in the
	 * current window.
	 *
	 * <p><b>Example:</b>
	 * <br>&nbsp;&nbsp;&nbsp;&nbsp;<code>showDocument(new URL("http://www.site.example/page.html"))</code>
	 *
	 * @param url The URL to display
	 */
	public void showDocument(URL url)
	{
		// "_self" targets the window that shows the current document.
		showDocument(url, "_self");
	}

	/*
	 * Ask the browser to process the specified target of the URL,
	 * As specified by HTML frames. For example, the target
	 * "new" means to display the URL in a new browser.
	 *
	 * @param url The URL to display
	 * @param target The target name
	 */
	public void showDocument(URL url, String target)
	{
		// Native calls into Opera are serialized on opera_mutex.
		synchronized (opera_mutex)
		{
			showDocument(url.toString(), target);
		}
	}

	// Native method asking opera to show the URL in the named window
	private native void showDocument(String url, String window_name);

	// Set the status message in opera
	// Javadoc comment see java.applet.AppletContext
	public native void showStatus(String text);

	/**
	 * Requires AllPermission when a security manager is installed. URL.setURLStreamHandlerFactory
	 * may be set only once per JVM, so a second init() call throws an Error.
	 */
	static public void init(String arguments[]) throws SecurityException
	{
		SecurityManager sm = System.getSecurityManager();
		if (sm != null)
		{
			sm.checkPermission(new AllPermission());
		}

		URL.setURLStreamHandlerFactory(new StreamHandlerFactory());
	}

	/**************************************************************************
	 * newPanel()
	 *
	 * We are currently only dealing with applets that live in the document
	 * referenced by the given id.
	 *
	 * return value = unique instance id
	 *************************************************************************/
	public int newPanel(String[] attrNames, String[] attrValues, String[] paramNames, String[] paramValues, String docBase)
	{
		try
		{
			// create hash tables for parameters and
			// attributes and stuff them into the table objects

			Hashtable tParams = new Hashtable();

			// Names are lowered so lookups are case-insensitive. A value array shorter than its
			// name array throws, which is caught and returns -1.
			for (int i = 0; i < paramNames.length; i++)
			{
				tParams.put(paramNames[i].toLowerCase(), paramValues[i]);
			}

			Hashtable tAttrs = new Hashtable();

			for (int i = 0; i < attrNames.length; i++)
			{
				tAttrs.put(attrNames[i].toLowerCase(), attrValues[i]);
			}

			// Create the new panel with attributes:
			// (Note: The applet itself gets loaded later, by PluginFrame)

			PluginPanel panel = new PluginPanel(this, tAttrs, tParams, new URL(docBase));

			// Finally, register the panel in our table and return new id

			synchronized (panels)
			{
				// Instance ids start at 0 and are never reused within this context; -1 signals
				// failure.
				panels.put(new Integer(nextInstance), panel);
				return (nextInstance++);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
			return -1;
		}
	}

	/*
	 * Make sure that the context is destroyed once we loose the
	 * last applet.
	 */
	void destroyPanel(int instance)
	{
		// The empty check runs even for an unknown instance. Once the last panel is gone, the
		// context unregisters itself, and a later getContext() for the same document builds a new
		// one.
		try
		{
			// Find the requested object:
			PluginPanel o = (PluginPanel) panels.get(new Integer(instance));

			// Kill the applet and remove members:
			if (o != null)
			{
				o.destroyApplet();
				panels.remove(new Integer(instance));
			}

			// If the table is empty, make sure we free stuff created
			// as well. We include instances of this context from the
			// PluginContextManager too:
			if (panels.size() == 0)
			{
				PluginContextManager.deleteContext(this);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
		}
	}

	/*
	 * Share a stream with the other applets of the document under the
	 * given key. A null stream removes the key.
	 */
	public void setStream(String key, InputStream stream) throws IOException
	{
		if (stream == null)
			streams.remove(key);
		else
			streams.put(key, stream);
	}

	public InputStream getStream(String key)
	{
		return (InputStream) streams.get(key);
	}

	public Iterator getStreamKeys()
	{
		return streams.keySet().iterator();
	}

  public PluginPanel getPanel( int instance )
  {
    return (PluginPanel) panels.get(new Integer(instance));
  }
  
	/**
	 * Returns 0 when no window is available; JSObject.getWindow() maps 0 to null.
	 */
	public native int getJSWindow();

	/*
	 * Check that the security manager allows connecting to the URL
	 * before attempting to download something for an applet.
	 */
	private static void checkConnect(URL url)
	{
		// The permission reported by the URL's connection is preferred. When that is null or
		// opening the connection fails, a host and port connect check is made instead.
		SecurityManager s = System.getSecurityManager();

		if (s != null)
		{
			try
			{
				Permission perm = url.openConnection().getPermission();

				if (perm != null)
				{
					s.checkPermission(perm);
				}
				else
				{
					s.checkConnect(url.getHost(), url.getPort());
				}
			}
			catch (IOException ioe)
			{
				s.checkConnect(url.getHost(), url.getPort());
			}
		}
	}

    protected void setClassLoader(PluginClassLoader loader) {
	// Only the first loader is kept; later calls are ignored until cleanup() clears it.
	if (this.loader == null) {
	    this.loader = loader;
	}
    }

    // drop the class loader of this context
    // called by deleteContext()
    protected void cleanup() {
		// The loader's thread group is fetched, and created if absent, before the reference is
		// dropped.
		if (loader != null) {
			loader.getThreadGroup();
			loader = null;
		}
    }
}
