package opera;

import java.net.URL;

// Opera specific Secure Hypertext Transfer Protocol URL connection 
public class HttpsURLConnection extends OperaURLConnection
{
	/**
	 * Adds nothing to OperaURLConnection; the class only marks the protocol.
	 */
	protected HttpsURLConnection(URL url)
	{
		super(url);
	}
}
