/*
 * Sends output written to this stream into an AWT text area under the area's lock, turning bytes
 * into characters; System.out is only the parent stream, and append failures are dropped.
 */
package opera;

import java.awt.TextArea;
import java.io.PrintStream;

public class ConsoleOStream extends PrintStream
{
	private TextArea console_ta;

	public ConsoleOStream(TextArea old_ta)
	{
		super(System.out);
		console_ta = old_ta;
	}

	public void write(int c)
	{
		try
		{
			synchronized(console_ta)
			{
				console_ta.append(String.valueOf((char) c));
			}
		}
		catch (Exception e) { }
	}

	public void write(byte b[])
	{
		try
		{
			synchronized(console_ta)
			{
				console_ta.append(new String(b));
			}
		}
		catch (Exception e) { }
	}

	public void write(byte b[], int start, int length)
	{
		try
		{
			synchronized(console_ta)
			{
				console_ta.append(new String(b, start, length));
			}
		}
		catch (Exception e) { }
	}
}
