package opera;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

// Opera specific protocol handler for Hypertext Transfer Protocol
public class HttpStreamHandler extends URLStreamHandler
{
	public URLConnection openConnection(URL u) throws IOException
	{
		// Every http URL opened through this handler gets an HttpURLConnection routed through
		// Opera.
		return new HttpURLConnection(u);
	}
}
