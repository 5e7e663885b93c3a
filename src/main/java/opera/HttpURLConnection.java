package opera;

import java.net.URL;

// Opera specific Hypertext Transfer Protocol URL connection 
public class HttpURLConnection extends OperaURLConnection
{
	/**
	 * Adds nothing to OperaURLConnection; the class only marks the protocol.
	 */
	protected HttpURLConnection(URL url)
	{
		super(url);
	}
}
