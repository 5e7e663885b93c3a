package opera;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

// Opera specific protocol handler for File Transfer Protocol
public class FtpStreamHandler extends URLStreamHandler
{
	public URLConnection openConnection(URL u) throws IOException
	{
		// Every ftp URL opened through this handler gets an FtpURLConnection routed through Opera.
		return new FtpURLConnection(u);
	}
}
