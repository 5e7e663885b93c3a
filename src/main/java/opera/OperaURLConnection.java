package opera;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Hashtable;

public class OperaURLConnection extends java.net.HttpURLConnection
{
	private Hashtable req_props;

	private OperaInputStream is;
	private OperaOutputStream os;
	private int istream_id;
	private int ostream_id;

	protected OperaURLConnection(URL url)
	{
		super(url);

		// req_props is hash of request properties
		req_props = new Hashtable();

		is = null;
		os = null;
		istream_id = -1;
		ostream_id = -1;
	}

	// Opens the connection through Opera. A POST returns at once,
	// other methods wait for the protocol response.
	public void connect() throws IOException
	{
		if (! connected)
		{
			SecurityManager sec_manager = System.getSecurityManager();
			if (sec_manager != null)
				sec_manager.checkConnect(url.getHost(), url.getPort());
	
			try
			{
				is = new OperaInputStream(this);
				os = new OperaOutputStream(this);
				istream_id = OperaInputStream.addStream(is);
				ostream_id = OperaOutputStream.addStream(os);
				os.istream_id = istream_id;
	
				// POST connects with the output stream id and returns at once, because the body is
				// still to be written. Other methods connect with the input stream id and block
				// until the stream is notified.
				if (method.compareTo("POST") == 0)
				{
					synchronized (PluginContext.opera_mutex)
					{
						nativeConnect(url.toString(), method, ostream_id);
					}
					connected = true;
				}
				else
				{
					synchronized (PluginContext.opera_mutex)
					{
						nativeConnect(url.toString(), method, istream_id);
					}
					// Retain interruptibility here so this thread may be interrupted.
					try
					{
						synchronized (is)
						{
							// Waits until the header or the end of the stream has come; the
							// content length is 0 only before the header. Any other wakeup
							// waits again.
							while (is.getContentLength() == 0 && !is.eof_state)
								is.wait(); // waiting for OK or !OK
						}
					}
					catch (InterruptedException _e)
					{
						// Stop waiting, restore the interrupted status.
						Thread.currentThread().interrupt();
					}

					// Kept where java.net.HttpURLConnection.getResponseCode() reads it.
					responseCode = is.getResponse();
					// Any response other than 200 makes connect() throw IOException. This includes
					// 0, which means no header has arrived.
					if (responseCode != HTTP_OK)
					{
						connected = false;
					}
					else
						connected = true;
				}
			}
			catch (Exception _e)
			{
				// Exceptions are only printed; the connected check below still decides whether
				// IOException is thrown.
				_e.printStackTrace(System.err);
			}
	
			if (! connected)
				throw new IOException("Connection failed.");
		}
	}

	// Native connect()
	private native void nativeConnect(String url, String method, int stream_id);

	public InputStream getInputStream() throws IOException
	{
		if (! connected)
			connect();
		return is;
	}

	public int getContentLength()
	{
		// Before connect() there is no stream, so 0 is reported.
		if (is != null)
			return is.getContentLength();
		else
			return 0;
	}

	public OutputStream getOutputStream() throws IOException
	{
		// Asking for the output stream always switches the method to POST. After connect(), this
		// no longer changes the request.
		method = "POST";
		if (! connected)
			connect();
		return os;
	}

	public String getHeaderField(String fieldName)
	{
		return super.getHeaderField(fieldName);
	}

	public String getRequestProperty(String header)
	{
		return (String) req_props.get(header);
	}

	public void setRequestProperty(String header, String value)
	{
		req_props.put(header, value);
	}

	// This have to be overridden, but we don't do anything in this case
	public void disconnect()
	{
	}

	// We always use direct (non proxy connection)
	public boolean usingProxy()
	{
		return false;
	}
	
	/**
	 * Both ids stay registered in the static stream tables until this connection is finalized,
	 * even after EOF.
	 */
	protected void finalize() throws Throwable
	{
		// Remove our streams from the stream tables
		if (is != null)
		{
			is = null;
			OperaInputStream.removeStream(istream_id);
		}
		if (os != null)
		{
			os = null;
			OperaOutputStream.removeStream(ostream_id);
		}
			
		super.finalize();
	}
}
