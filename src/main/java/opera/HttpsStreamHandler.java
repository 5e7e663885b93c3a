package opera;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

// Opera specific protocol handler for
// Secure Hypertext Transfer Protocol
public class HttpsStreamHandler extends URLStreamHandler
{
	public URLConnection openConnection(URL u) throws IOException
	{
		// Every https URL opened through this handler gets an HttpsURLConnection routed through
		// Opera.
		return new HttpsURLConnection(u);
	}
}
