/*
 * Stand-in for the browser that embeds the plug-in. It is not the browser: it plays its part for
 * one page. The plug-in's native methods land in browser.c, which hands them on to this class,
 * Network and LiveConnect; package-private members are reached through browser.c too, the way a
 * native host reaches them.
 *
 * Start: Browser PAGE-URL name=value ... param:name=value ...
 */
package browser;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import opera.ConsoleOStream;
import opera.PluginContext;
import opera.PluginContextManager;
import opera.PluginFrame;
import opera.PluginPanel;

public class Browser
{
	static
	{
		System.loadLibrary("browser");
	}

	// The terminal: the standard output as it was before the Java console took System.out.
	public static PrintStream terminal = System.out;

	public static native void resizeEmbedBox(PluginPanel panel, int width, int height);

	public static native void destroyPanel(PluginContext context, int instance);

	static void showStatus(String text)
	{
		terminal.println("status: " + text);
	}

	static void showDocument(String url, String window_name)
	{
		terminal.println("show document " + url + " in " + window_name);
	}

	// Asks the user whether code from url, signed by the chain, gets all permissions.
	static boolean acceptCertificateChain(String url, byte[][] chain, int[] len, int chainc)
	{
		try
		{
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			terminal.println("Signed code from " + url);
			for (int i = 0; i < chainc; i++)
			{
				X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(chain[i], 0, len[i]));
				terminal.println("  subject: " + cert.getSubjectX500Principal() + ", issuer: " + cert.getIssuerX500Principal());
			}
			terminal.print("Grant all permissions? [y/N] ");
			terminal.flush();
			return readLine().trim().equalsIgnoreCase("y");
		}
		catch (CertificateException | IOException e)
		{
			e.printStackTrace(terminal);
			return false;
		}
	}

	// One line of standard input, read a byte at a time so that nothing after it is taken.
	private static String readLine() throws IOException
	{
		StringBuilder line = new StringBuilder();
		for (int c = System.in.read(); c != -1 && c != '\n'; c = System.in.read())
			line.append((char) c);
		return line.toString();
	}

	// Starts the plug-in. The JDK's own URL handlers are kept for the network first.
	public static void start() throws MalformedURLException
	{
		Network.init();
		PluginContext.init(new String[0]);
	}

	// Embeds the applet tag (name=value attributes, param:name=value params) of the page in a
	// frame of the tag's width and height, and shows it. Returns the panel's instance id, -1 for
	// a tag that could not be embedded.
	public static int open(PluginContext context, String page, String... tag)
	{
		List<String> attrNames = new ArrayList<>(), attrValues = new ArrayList<>();
		List<String> paramNames = new ArrayList<>(), paramValues = new ArrayList<>();
		for (String item : tag)
		{
			boolean param = item.startsWith("param:");
			String pair = param ? item.substring(6) : item;
			int eq = pair.indexOf('=');
			(param ? paramNames : attrNames).add(pair.substring(0, eq));
			(param ? paramValues : attrValues).add(pair.substring(eq + 1));
		}
		int instance = context.newPanel(attrNames.toArray(new String[0]), attrValues.toArray(new String[0]),
			paramNames.toArray(new String[0]), paramValues.toArray(new String[0]), page);
		if (instance < 0)
			return instance;
		PluginPanel panel = context.getPanel(instance);
		PluginFrame frame = new PluginFrame(0, 0, panel);
		frame.setSize(Integer.parseInt(panel.getParameter("width")), Integer.parseInt(panel.getParameter("height")));
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowIconified(WindowEvent e)
			{
				panel.stopApplet();
			}

			public void windowDeiconified(WindowEvent e)
			{
				panel.startApplet();
			}

			public void windowClosing(WindowEvent e)
			{
				destroyPanel(context, instance);
				System.exit(0);
			}
		});
		frame.addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent e)
			{
				resizeEmbedBox(panel, frame.getWidth(), frame.getHeight());
			}
		});
		frame.setVisible(true);
		return instance;
	}

	public static void main(String[] args) throws MalformedURLException
	{
		Frame console = new Frame("Java console");
		TextArea text = new TextArea(20, 80);
		console.add(text, BorderLayout.CENTER);
		console.pack();
		console.setLocation(0, 300);
		console.setVisible(true);
		System.setOut(new ConsoleOStream(text));
		System.setErr(new ConsoleOStream(text));

		start();
		String[] tag = new String[args.length - 1];
		System.arraycopy(args, 1, tag, 0, tag.length);
		if (open(PluginContextManager.getContext(1), args[0], tag) < 0)
		{
			terminal.println("The applet tag could not be embedded.");
			System.exit(1);
		}
	}
}
