package opera;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

// a chameleon output stream class for opera to send POST data with
//
class OperaOutputStream extends OutputStream
{
	// this is the data buffer, 16K byte size
	private final static int BUFFER_SIZE = 16 * 1024;

	// global table of streams to handle multiple requests
	// uses Integer as key and OperaOutputStream as data
	private static Hashtable stream_map = new Hashtable();
	private static int next_stream_id = 0;

	// buffer data fields
	private byte buffer[] = new byte[BUFFER_SIZE];
	/**
	 * Count of buffered bytes. It stays below BUFFER_SIZE between calls because write() flushes as
	 * soon as the buffer fills.
	 */
	private int next_write_byte = 0;
	private int stream_id = -1;

	// the input stream id of associated output stream
	protected int istream_id = -1;

	// the connection this stream belongs to
	private OperaURLConnection connection = null;

	protected OperaOutputStream(OperaURLConnection connection)
	{
		this.connection = connection;
	}

	// sending a single byte while stream is open
	public void write(int c) throws IOException
	{
		if (buffer == null)
			throw(new IOException());
		buffer[next_write_byte++] = (byte) c;
		if (next_write_byte == BUFFER_SIZE)
		{
			flushBuffer();
		}
	}

	// empty stream buffer
	public void flush() throws IOException
	{
		if (buffer == null)
			throw(new IOException());
		flushBuffer();
	}

	// close stream and buffer
	public void close() throws IOException
	{
		if (buffer == null)
			throw(new IOException());
		// Every body sent through close() ends with one extra 0 byte, added before the final
		// flush.
		write(0);
		flushBuffer();
		// postData() gets the paired input stream id, not this stream's id, so the response goes
		// to that OperaInputStream.
		postData(istream_id);
		connection = null;
		// A null buffer marks the stream closed; write, flush and close then throw IOException.
		buffer = null;
	}

	// empties stream buffer
	private void flushBuffer()
	{
		// An empty buffer sends nothing to addData().
		if (next_write_byte > 0)
			addData(buffer, next_write_byte);
		next_write_byte = 0;
	}

	// passes data to opera to send
	private native void postData(int stream_id);

	// adds data to message body in opera
	private native void addData(byte[] data, int length);

	protected static int addStream(OperaOutputStream stream)
	{
		synchronized (stream_map)
		{
			stream_map.put(new Integer(next_stream_id), stream);
			stream.stream_id = next_stream_id++;
		}
		return stream.stream_id;
	}

	protected static void removeStream(int stream_id)
	{
		synchronized (stream_map)
		{
			stream_map.remove(new Integer(stream_id));
		}
	}

	protected static OperaOutputStream getStream(int stream_id)
	{
		synchronized (stream_map)
		{
			return (OperaOutputStream) stream_map.get(new Integer(stream_id));
		}
	}
}
