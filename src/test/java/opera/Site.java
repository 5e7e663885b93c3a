package opera;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import com.sun.net.httpserver.HttpServer;

import browser.Browser;

// The browser stand-in started once, and a web server on 127.0.0.1 that serves the files of root:
// the applets of src/test/applets, compiled, with Archived only in archive.jar. A POST is answered
// with "posted " and its body.
class Site
{
	static final ByteArrayOutputStream terminal = new ByteArrayOutputStream();
	static final List<String> requests = new Vector<>();
	static Path root;
	static String base;
	private static int documents = 0;

	static synchronized void start() throws Exception
	{
		if (root != null)
			return;
		Browser.terminal = new PrintStream(terminal, true);
		Browser.start();
		root = Files.createTempDirectory("site");
		ToolProvider.getSystemJavaCompiler().run(null, null, null, "--limit-modules", "java.se", "-cp", "target/classes",
			"-d", root.toString(), "src/test/applets/Recorder.java", "src/test/applets/Archived.java", "src/test/applets/Scripted.java");
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(root.resolve("archive.jar"))))
		{
			jar.putNextEntry(new ZipEntry("Archived.class"));
			jar.write(Files.readAllBytes(root.resolve("Archived.class")));
		}
		Files.delete(root.resolve("Archived.class"));

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			Path file = root.resolve(path.substring(1));
			byte[] body;
			if (exchange.getRequestMethod().equals("POST"))
				body = ("posted " + new String(exchange.getRequestBody().readAllBytes())).getBytes();
			else if (Files.isRegularFile(file))
				body = Files.readAllBytes(file);
			else
				body = null;
			exchange.sendResponseHeaders(body == null ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK, body == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				if (body != null)
					out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	// The context of a document that no other test uses.
	static synchronized PluginContext document()
	{
		return PluginContextManager.getContext(++documents);
	}

	// Embeds an applet of the page base + "page.html" the way the browser stand-in does.
	static int embed(PluginContext context, String... tag)
	{
		return Browser.open(context, base + "page.html", tag);
	}

	// What an applet of src/test/applets recorded.
	static String log(Object applet)
	{
		return ((Supplier<?>) applet).get().toString();
	}

	static void await(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}
}
