package opera;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class StreamHandlerFactory
	implements URLStreamHandlerFactory {

	/**
	 * Creates a stream handler for the specified protocol name.
	 * The supported protocols are "http", "https" and "ftp".
	 *
	 * @param protocol the protocol name (e.g. "http", "ftp")
	 * @return a stream handler which supports the specified protocol;
	 *		   <tt>null</tt> if the protocol is not supported
	 */
	public URLStreamHandler createURLStreamHandler(String protocol) {
		// Matching is exact and case-sensitive. Returning null leaves any other protocol to the
		// default handler.
		if (protocol.compareTo("http") == 0)
			return new HttpStreamHandler();
		else if (protocol.compareTo("https") == 0)
			return new HttpsStreamHandler();
		else if (protocol.compareTo("ftp") == 0)
			return new FtpStreamHandler();
		else
			return null;
	}
}
