/*
 * Opens connections through the URL handlers that Site.start installs and checks them against the
 * local server: which schemes the browser's connection classes take, GET bodies and lengths, a
 * missing file, a POST round trip, and a large body read one byte at a time.
 */
package opera;

import static opera.Site.base;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

public class OperaURLConnectionTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Site.start();
	}

	@Test
	public void browserHandlesHttpHttpsAndFtpOnly() throws Exception
	{
		// HttpURLConnection here is the opera class of that name, because the java.net class is
		// not imported.
		assertTrue(new URL(base).openConnection() instanceof HttpURLConnection);
		assertTrue(new URL("https://127.0.0.1/").openConnection() instanceof HttpsURLConnection);
		assertTrue(new URL("ftp://127.0.0.1/").openConnection() instanceof FtpURLConnection);
		assertFalse(new URL("file:/").openConnection() instanceof OperaURLConnection);
	}

	@Test
	public void getReadsBodyAndLengthAndMissingFileFails() throws Exception
	{
		Files.writeString(Site.root.resolve("text.txt"), "hello");
		URLConnection connection = new URL(base + "text.txt").openConnection();
		assertEquals("hello", new String(connection.getInputStream().readAllBytes()));
		assertEquals(5, connection.getContentLength());
		assertEquals(HttpURLConnection.HTTP_OK, ((HttpURLConnection) connection).getResponseCode());
		// The server answers a missing file with 404 and no body.
		assertThrows(IOException.class, () -> new URL(base + "missing.txt").openStream());
	}

	@Test
	public void postSendsBodyAndReadsResponse() throws Exception
	{
		URLConnection connection = new URL(base + "form").openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream())
		{
			out.write("a=1".getBytes());
		}
		// The server answers any POST with "posted " and the body it received, so this result
		// shows that the body was sent.
		assertEquals("posted a=1", new String(connection.getInputStream().readAllBytes()));
	}

	@Test
	public void moreThanTheBufferComesOutWholeAndInOrder() throws Exception
	{
		// A fixed seed gives the same data on every run, and reading single bytes crosses every
		// refill of the connection's buffer.
		byte[] data = new byte[100000];
		new Random(1).nextBytes(data);
		Files.write(Site.root.resolve("big.bin"), data);
		try (InputStream in = new URL(base + "big.bin").openStream())
		{
			byte[] read = new byte[data.length];
			for (int i = 0; i < read.length; i++)
				read[i] = (byte) in.read();
			// End of stream comes right after 100000 bytes, so no bytes were added, and the array
			// comparison shows that none were dropped or reordered.
			assertEquals(-1, in.read());
			assertArrayEquals(data, read);
		}
	}
}
