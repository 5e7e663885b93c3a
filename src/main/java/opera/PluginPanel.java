package opera;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class PluginPanel extends Panel implements AppletStub, Runnable
{
	/* Applet state constants. */
	private static final int
		APPSTATE_UNKNOWN = 0x00,
		APPSTATE_LOADING = 0x01,
		APPSTATE_NOTFOUND = 0x02,
		APPSTATE_STOPPED = 0x03,
		APPSTATE_RUNNING = 0x04,
		APPSTATE_CRASHED = 0x05,
		APPSTATE_DESTROYED = 0x06,
		APPSTATE_INTERRUPTED = 0x07;

	private int appletState = APPSTATE_UNKNOWN;		/* Applet state */
	private Applet applet;							/* Applet */

	private PluginContext context;					/* Plugin context */

	private URL codeBase;	/* Applet code base */
	private URL docBase;	/* HTML document base */

	private Hashtable params;		/* Applet parameters */
	private Hashtable attr;			/* Applet attributes */

	private PluginClassLoader loader;	/* Applet class loader */

	private Thread loaderThread = null;
	private Thread destroyThread = null;

	/* All loaded plugin class loaders. */
	private static Hashtable classLoaders = new Hashtable();

	/**
	 * Retrieves the 'width' parameter's value
	 *
	 * @return the 'width' parameter's value
	 */
	private int getWidthParam()
	{
		int width = 10;

		if (attr!=null) {
			width = Integer.parseInt((String)attr.get("width"));
		}

		return width;
	}

	/**
	 * Retrieves the 'height' parameter's value
	 *
	 * @return the 'height' parameter's value
	 */
	private int getHeightParam()
	{
		int height = 10;

		if (attr!=null) {
			height = Integer.parseInt((String)attr.get("height"));
		}
		return height;
	}

	/**
	 * Plugin panel constructor
	 *
	 * @param context plugin context
	 * @param attr applet attributes
	 * @param params applet parameters
	 * @param docBase document base
	 */
	public PluginPanel(PluginContext context, Hashtable attr, Hashtable params, URL docBase)
	{
		super();

		try {
			setLayout(new BorderLayout());

			this.context = context;
			this.attr = attr;
			this.params = params;
			this.docBase = docBase;

			String paramCodeBase = getParameter("codebase");
			if (paramCodeBase != null) {
				// A trailing slash makes the code base resolve as a directory: with page
				// "/a/page.html", "lib" would replace "page.html", while "lib/" gives "/a/lib/".
				if (!paramCodeBase.endsWith("/"))
					paramCodeBase = paramCodeBase + "/";
				try {
					codeBase = new URL(this.docBase, paramCodeBase);
				} catch (MalformedURLException e) {}
			}

			if (codeBase == null) {
				// Calculate codeBase from docBase.
				String docFile = this.docBase.getFile();
				int index = docFile.lastIndexOf('/');
				// Keeps the directory part, so "/a/page.html" gives "/a/". A path with no slash,
				// or one ending in a slash, is left to the fallback below.
				if (index>=0 && index<docFile.length()-1)
				try {
					codeBase = new URL(this.docBase, docFile.substring(0,index+1));
				} catch (MalformedURLException e) {}
			}

			if (codeBase == null)
				codeBase = this.docBase;

			loader = getClassLoader(codeBase);
			loader.grab();

			if (context != null)
				context.setClassLoader(loader);

			String paramArchive = getParameter("archive");
			if (paramArchive != null) {
				StringTokenizer st = new StringTokenizer(paramArchive, ",", false);
				while (st.hasMoreTokens()) {
					String jarFile = st.nextToken().trim();
					try {
						URL url = new URL(codeBase, jarFile);
						loader.addJar(url);
					} catch (IllegalArgumentException e) {}
				}
			}
			loader.addJar(codeBase);
			// Reference comparison: when the code base fell back to the document base, that URL is
			// not added a second time.
			if (this.docBase != codeBase)
				loader.addJar(this.docBase);
		} catch (Exception e) { e.printStackTrace(System.err); }
	}

	/**
	 * Retrieves a plugin class loader for the specified URL,
	 * creating one if none exists yet.
	 *
	 * @param url the URL where the target applet's classes locate
	 * @return a <CODE>PluginClassLoader</CODE> for the specified base
	 */
	PluginClassLoader getClassLoader(URL url)
	{
		PluginClassLoader loader;
		synchronized (classLoaders) {
			// Panels with the same code base share one loader. Each panel grabs it in the
			// constructor and releases it when destroyed.
			loader = (PluginClassLoader) classLoaders.get(url);
			if (loader == null) {
				loader = new PluginClassLoader(url);
				classLoaders.put(url, loader);
			}
		}
		return loader;
	}

	/**
	 * Resizes the plugin's/applet's embed box
	 * according to the specified width and height.
	 *
	 * @param width the new width size of the applet embed box
	 * @param height the new height size of the applet embed box
	 */
	void resizeEmbedBox(int width, int height) {
		// Resize parent in order to have space for applet.
		PluginFrame parent = (PluginFrame)getParent();
		if (parent!=null)
			parent.setSize(width,height);
		setSize(width, height);
		// Resize applet.
		if (applet!=null)
			applet.setSize(width, height);
		validate(); // layout's container
		// Stored so that later startApplet calls resize to the new size.
		attr.put("width", String.valueOf(width));
		attr.put("height", String.valueOf(height));
	}

	/**
	 * Called by the applet to resize its embed box.
	 *
	 * @param width the new width size of the applet embed box
	 * @param height the new height size of the applet embed box
	 */
	public void appletResize(int width, int height) { resizeEmbedBox(width, height); }

	public AppletContext getAppletContext() { return context; }

	public URL getCodeBase() { return codeBase; }

	public URL getDocumentBase() { return docBase; }

	public String getParameter(String name) {
		// Names are lowercased, and a parameter wins over an attribute of the same name.
		String l_name = name.toLowerCase();
		String value = (String)params.get(l_name);
		if (value==null)
			value = (String)attr.get(l_name);
		return value;
	}

	public boolean isActive() {
		return appletState==APPSTATE_RUNNING;
	}

	public void loadApplet() {
		try {
			ThreadGroup tg = loader.getThreadGroup();
			loaderThread = new Thread(tg, this);
			loaderThread.start();
		} catch (Exception e) { e.printStackTrace(System.err); }
	}

	public void startApplet()
	{
		try {
			if (applet != null && appletState == APPSTATE_STOPPED) {
				applet.resize(getWidthParam(), getHeightParam());
				applet.start();
				appletState = APPSTATE_RUNNING;
				applet.validate();
				applet.setVisible(true);
				context.showStatus("Applet started.");
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
			// Once start() has returned, the state is already RUNNING, so a later failure does not
			// mark the applet crashed.
			if (appletState != APPSTATE_RUNNING) {
				appletState = APPSTATE_CRASHED;
				repaint();
			}
		}
	}

	public void stopApplet() {
		if (applet!=null && appletState==APPSTATE_RUNNING) {
			try { applet.stop(); } catch (Exception e) { e.printStackTrace(System.err); }
			appletState = APPSTATE_STOPPED;
		}
	}

	public void destroyApplet() {
		try {
			if (loaderThread!=null) {
				try {
					loaderThread.interrupt();
					// Waits for any load in progress to end, so that destroy never overlaps init.
					loaderThread.join();
				} catch (Exception e) { e.printStackTrace(System.err); }
				loaderThread = null;
			}
			if (loader!=null) {
				// The destroy runs on its own thread in the loader's thread group. run() tells it
				// apart from the load by thread identity.
				destroyThread = new Thread(loader.getThreadGroup(), this);
				if (destroyThread!=null) destroyThread.start();
			}
		} catch (Exception e) { e.printStackTrace(System.err); }
		  catch (Error e) { e.printStackTrace(System.err); }
	}

	public Applet getApplet() { return applet; }

	public void run() {
		if (Thread.currentThread() == destroyThread) {
			if (applet!=null) {
				if (appletState==APPSTATE_RUNNING)
					stopApplet();
				applet.destroy(); applet = null; appletState = APPSTATE_DESTROYED;
			}
			if (loader!=null) {
				loader.release();
				loader = null;
			}
			destroyThread = null;
		} else {
			try {
				String code = (String)attr.get("code");
				if (code!=null) {
					// Drops a ".class" suffix, so "Foo.class" and "Foo" both give "Foo".
					String className = code.endsWith(".class") ? code.substring(0, code.length()-6) : code;
					appletState = APPSTATE_LOADING; repaint();
					Class appletClass = loader.loadClass(className);
					if (appletClass!=null) {
						applet = (Applet)appletClass.newInstance();
						if (applet!=null) {
							// Set before init so that startApplet, which acts only in this state,
							// starts the applet.
							appletState = APPSTATE_STOPPED; repaint();
							applet.setStub(this);
							// Kept hidden until startApplet shows it.
							applet.setVisible(false);
							add("Center", applet);
							validate();
							setSize(getWidthParam(), getHeightParam());
							applet.resize(getWidthParam(), getHeightParam());
							context.showStatus("Initializing applet.");
							try { applet.init(); validate(); startApplet(); }
							catch (Exception e) { e.printStackTrace(System.err); appletState = APPSTATE_CRASHED; repaint(); }
						} else { appletState = APPSTATE_NOTFOUND; repaint(); }
					} else { appletState = APPSTATE_NOTFOUND; repaint(); }
				}
				loaderThread = null;
			} catch (ClassNotFoundException e) { appletState = APPSTATE_NOTFOUND; repaint(); loaderThread = null;}
			catch (Exception e) { appletState = APPSTATE_CRASHED; repaint(); e.printStackTrace(System.err); loaderThread = null;}
			catch (Error e) { appletState = APPSTATE_CRASHED; repaint(); e.printStackTrace(System.err); loaderThread = null;}
		}
	}

	public void paint(Graphics g) {
		try {
			// Nothing is drawn before loading begins or while the applet runs.
			if (appletState!=APPSTATE_UNKNOWN && appletState!=APPSTATE_RUNNING) {
				FontMetrics fm = g.getFontMetrics();
				String msg; int x;
				switch (appletState) {
					case APPSTATE_STOPPED: msg = "Applet loaded."; break;
					case APPSTATE_LOADING: msg = "Loading applet..."; break;
					case APPSTATE_NOTFOUND: msg = "Applet not found."; break;
					case APPSTATE_CRASHED: msg = "Applet crashed."; break;
					case APPSTATE_DESTROYED: msg = "Applet destroyed."; break;
					case APPSTATE_INTERRUPTED: msg = "Loading interrupted."; break;
					default: msg = "";
				}
				// Centres the message and clamps it to the left edge when it is wider than the
				// panel.
				x = (getWidth()-fm.stringWidth(msg))/2; if (x<0) x = 0;
				g.drawString(msg, x, getHeight()/2);
			}
		} catch (Exception e) { e.printStackTrace(System.err); }
	}
}
