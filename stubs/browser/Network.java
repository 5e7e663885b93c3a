/*
 * Stand-in for the browser's network: each request of the plug-in is fetched on a thread of its
 * own with the JDK's own URL handlers, and the answer is handed to the plug-in's OperaInputStream.
 */
package browser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import opera.OperaInputStream;

class Network
{
	// URLs that hold the JDK's own handlers, made before PluginContext.init installs the
	// plug-in's; a URL made against one of them keeps its handler.
	private static final Map<String, URL> jdkHandlers = new HashMap<>();

	// A POST request: the URL and the body so far.
	private record Post(String url, ByteArrayOutputStream body) {}

	// POST requests by output stream id.
	private static final Map<Integer, Post> posts = new HashMap<>();

	static void init() throws MalformedURLException
	{
		for (String protocol : new String[] { "http", "https", "ftp" })
			jdkHandlers.put(protocol, new URL(protocol + "://localhost/"));
	}

	// OperaInputStream.getStream(stream_id), reached through browser.c.
	private static native OperaInputStream input(int stream_id);

	static void connect(String url, String method, int stream_id)
	{
		if (method.equals("POST"))
		{
			synchronized (posts)
			{
				posts.put(stream_id, new Post(url, new ByteArrayOutputStream()));
			}
		}
		else
			new Thread(() -> fetch(url, method, null, stream_id)).start();
	}

	static void addData(int ostream_id, byte[] data, int length)
	{
		synchronized (posts)
		{
			posts.get(ostream_id).body().write(data, 0, length);
		}
	}

	static void post(int ostream_id, int istream_id)
	{
		Post post;
		synchronized (posts)
		{
			post = posts.remove(ostream_id);
		}
		byte[] body = post.body().toByteArray();
		// OperaOutputStream.close() ends every body with one 0 byte, which is not sent.
		byte[] sent = Arrays.copyOf(body, body.length - 1);
		new Thread(() -> fetch(post.url(), "POST", sent, istream_id)).start();
	}

	private static void fetch(String url, String method, byte[] body, int stream_id)
	{
		OperaInputStream in = input(stream_id);
		URLConnection connection = null;
		boolean header = false;
		try
		{
			connection = new URL(jdkHandlers.get(url.substring(0, url.indexOf(':'))), url).openConnection();
			if (connection instanceof HttpURLConnection)
				((HttpURLConnection) connection).setRequestMethod(method);
			if (body != null)
			{
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream())
				{
					out.write(body);
				}
			}
			InputStream data = connection.getInputStream();
			in.headerLoaded(connection.getContentLength(), responseCode(connection));
			header = true;
			feed(in, data);
		}
		catch (IOException e)
		{
			// A failed fetch still answers, with a code other than 200.
			if (!header)
			{
				int code = responseCode(connection);
				in.headerLoaded(0, code == HttpURLConnection.HTTP_OK ? 0 : code);
			}
		}
		in.setEOF();
	}

	private static int responseCode(URLConnection connection)
	{
		try
		{
			return connection instanceof HttpURLConnection ? ((HttpURLConnection) connection).getResponseCode() : HttpURLConnection.HTTP_OK;
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	// addInput takes what the stream's buffer has room for: the rest is offered again.
	private static void feed(OperaInputStream in, InputStream data) throws IOException
	{
		byte[] chunk = new byte[8192];
		for (int n = data.read(chunk); n > 0; n = data.read(chunk))
		{
			byte[] rest = Arrays.copyOf(chunk, n);
			while (rest.length > 0)
			{
				int taken = in.addInput(rest);
				if (taken < 0)
					return;
				if (taken == 0)
				{
					try
					{
						Thread.sleep(2);
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
				rest = Arrays.copyOfRange(rest, taken, rest.length);
			}
		}
		data.close();
	}
}
