package opera;

import java.net.URL;

// Opera specific File Transfer Protocol URL connection
public class FtpURLConnection extends OperaURLConnection
{
	/**
	 * Adds nothing to OperaURLConnection; the class only marks the protocol.
	 */
	protected FtpURLConnection(URL url)
	{
		super(url);
	}
}
