package opera;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Hashtable;

// a chameleon input stream class for opera to get input from
public class OperaInputStream extends InputStream
{
	// this is the data buffer, 32K byte size
	private static final int BUFFER_SIZE = 32768;

	// global table of streams to handle multiple requests
	// uses Integer as key and OperaInputStream as data
	private static Hashtable stream_map = new Hashtable();
	/**
	 * Stream ids start at 0 and only grow; they are never reused.
	 */
	private static int next_stream_id = 0;

	// this is the native response
	private int protocol_response;

	// buffer data fields
	private byte buffer[] = new byte[BUFFER_SIZE];
	/**
	 * The buffer is a ring. next_read is the index of the next byte to read, last_avail is the
	 * index of the last byte written (-1 before any write), and available counts unread bytes.
	 */
	private int next_read = 0;
	private int last_avail = -1;
	private int available = 0;

	private int total_input = 0;
	private int content_len = 0;
	private int stream_id = -1;
	boolean eof_state = false;

	// the connection this stream belongs to
	private OperaURLConnection connection = null;

	protected OperaInputStream(OperaURLConnection connection)
	{
		this.connection = connection;
	}

	// get protocol response (after at least one read)
	public int getResponse()
	{
		return protocol_response;
	}

	// override this to work faster
	public int available()
	{
		return available;
	}

	// part of normal stream API
	public int read() throws IOException
	{
		// The stream is not removed from the map here; that is done
		// by OperaURLConnection.finalize().
		
		if (available() == 0 && eof_state)
		{
			// if no available input and stream is closed, return -1
			buffer = null;
			return -1;
		}

		// Loop again after wakeups that bring no data, such as the notifyAll() in headerLoaded().
		while (available() == 0 && eof_state == false)
		{
			// no input we'll have to wait
			try
			{
				synchronized (this)
				{
					// Checked again under the lock, so that input or EOF that came after the
					// check above is not waited for.
					if (available() == 0 && eof_state == false)
						wait();
				}
			}
			catch (InterruptedException _e)
			{
				// The read thread has been interrupted, set EOF state to prevent deadlock.
				eof_state = true;
				// Marking EOF makes later addInput() calls return -1 and later read() calls return
				// -1.
				available = 0;
				// Restore the interrupted status.
				Thread.currentThread().interrupt();
				// Throw InterruptedIOException to appear as an EOF vs an InterruptedException.
				throw new InterruptedIOException();
			}
		}

		synchronized (this)
		{
			if (available() == 0 && eof_state)
			{
				// If we ended up here, we hit EOF while we were waiting
				// for additional input.

				// * all finished, drop the connection
				connection = null;

				// * no more buffer, set |buffer| to null
				buffer = null;

				// * return -1, this is EOF (End Of File)
				return -1;
			}

			// return global stream type data buffer
			available--;
			// Wraps the read index at the buffer end, the same way addInput() wraps writes.
			if (next_read == BUFFER_SIZE)
				next_read = 0;
			// Masking returns bytes 0x80 to 0xFF as 128 to 255, so -1 only ever means EOF.
			return 0xff & buffer[next_read++];
		}
	}

	// called when header is parsed
	public void headerLoaded(int header_content_len, int protocol_response)
	{
		synchronized (this)
		{
			// A header length of 0 is stored as -1, so content_len is 0 only before the header
			// arrives.
			if (header_content_len == 0)
				header_content_len = -1;
			content_len = header_content_len;
			this.protocol_response = protocol_response;
			// Wakes connect() in OperaURLConnection, which waits on this stream for the response
			// code.
			notifyAll();
		}
	}

	public int getContentLength()
	{
		return content_len;
	}

	// called whenever data is provided
	public int addInput(byte[] input)
	{
		// Returns the number of bytes accepted: -1 after EOF, 0 when the buffer is full, and fewer
		// than input.length when it is nearly full. The caller must resend the rest.
		int length_first_write = 0;
		int length_second_write = 0;
		synchronized (this)
		{
			try
			{
				// are we closed, reject all input
				if (eof_state)
					return -1;

				// write bytes to our buffer
				if (input.length > 0)
				{
					// if there is room in the buffer - we can write
					// to avoid overwriting unread data available
					if (available < BUFFER_SIZE)
					{
						int free_bytes = BUFFER_SIZE - available;

						// if there is place at the end of the buffer, write there
						if (last_avail < BUFFER_SIZE - 1)
						{
							// The first part fills the buffer up to its end, and the rest wraps to
							// index 0. Example: last_avail 32760, available 100 and 20 input bytes
							// write 7 bytes at 32761..32767 and 13 bytes at 0..12, leaving
							// last_avail = (32760 + 20) % 32768 = 12.
							if (input.length < (BUFFER_SIZE - last_avail - 1))
								length_first_write = input.length;
							else
								length_first_write = (BUFFER_SIZE - last_avail - 1);

							// but never overwrite available data even on EOF
							if (length_first_write > free_bytes)
								length_first_write = free_bytes;
							System.arraycopy(input, 0, buffer, last_avail + 1, length_first_write);
						}

						free_bytes -= length_first_write;

						// if there is place in the beginning of the buffer, write there
						if (free_bytes > 0)
						{
							if (input.length - length_first_write > free_bytes)
								length_second_write = free_bytes;
							else
								length_second_write = input.length - length_first_write;
							System.arraycopy(input, length_first_write, buffer, 0, length_second_write);
						}

						// update last_avail
						last_avail = (last_avail + length_first_write + length_second_write) % BUFFER_SIZE;

					} // if available < BUFFER_SIZE

					// wake up any read() calls waiting
					notifyAll();
	
				}
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				e.printStackTrace(System.err);
			}
	
			available += length_first_write + length_second_write;
			total_input += length_first_write + length_second_write;
	
			return length_first_write + length_second_write;
		}
	}

	// called whenever data is complete
	public void setEOF()
	{
		synchronized (this)
		{
			// Bytes already buffered can still be read; read() returns -1 only once available
			// reaches 0.
			eof_state = true;
	
			// This will wake up any stalled calls to read()
			notifyAll();
		}
	}

	/**
	 * The returned id is what connect() passes to nativeConnect(), and getStream() maps it back to
	 * this stream.
	 */
	protected static int addStream(OperaInputStream stream)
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

	protected static OperaInputStream getStream(int stream_id)
	{
		synchronized (stream_map)
		{
			return (OperaInputStream) stream_map.get(new Integer(stream_id));
		}
	}
}
