package opera;

import static opera.Site.await;
import static opera.Site.base;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.Canvas;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.SocketPermission;
import java.net.URL;
import java.security.Permission;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

public class PluginContextTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Site.start();
	}

	@Test
	public void streamsAreSharedByKeyAndNullRemovesThem() throws Exception
	{
		// Site.document gives a new document number on each call, so streams and applets of other
		// tests never appear in this context.
		PluginContext context = Site.document();
		InputStream stream = new ByteArrayInputStream(new byte[1]);
		context.setStream("data", stream);
		assertSame(stream, context.getStream("data"));
		Iterator keys = context.getStreamKeys();
		assertEquals("data", keys.next());
		assertFalse(keys.hasNext());
		// Setting null removes the key rather than storing a null value, since no keys are left
		// afterwards.
		context.setStream("data", null);
		assertNull(context.getStream("data"));
		assertFalse(context.getStreamKeys().hasNext());
	}

	@Test
	public void oneContextPerDocument()
	{
		PluginContext context = Site.document();
		// A second lookup by the same document pointer is expected to return the identical
		// context, not a new one.
		assertSame(context, PluginContextManager.getContext(context.document_ptr));
	}

	@Test
	public void appletsOfThePageAreFoundByNameInAnyCaseAndListed() throws Exception
	{
		PluginContext context = Site.document();
		PluginPanel one = context.getPanel(Site.embed(context, "code=Recorder.class", "name=One", "width=50", "height=50"));
		// The second applet gets its name only from a NAME parameter, and both lookups below
		// ignore case.
		PluginPanel two = context.getPanel(Site.embed(context, "code=Recorder.class", "width=50", "height=50", "param:NAME=Two"));
		await(() -> one.isActive() && two.isActive());
		assertSame(one.getApplet(), context.getApplet("oNE"));
		assertSame(two.getApplet(), context.getApplet("two"));
		// An unknown name gives null, and the fresh context lists only these two applets.
		assertNull(context.getApplet("three"));
		List<Applet> applets = Collections.list(context.getApplets());
		assertEquals(2, applets.size());
		assertTrue(applets.contains(one.getApplet()) && applets.contains(two.getApplet()));
	}

	@Test
	public void documentIsShownInTheBrowser() throws Exception
	{
		Site.document().showDocument(new URL(base + "next.html"));
		// With no target given, the document is expected to open in _self, which the stub prints
		// to the terminal.
		assertTrue(Site.terminal.toString().contains("show document " + base + "next.html in _self"));
	}

	@Test
	public void imagesAndAudioClipsLoadFromServerAndAreCached() throws Exception
	{
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", Site.root.resolve("pic.png").toFile());
		AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[800]), format, 800), AudioFileFormat.Type.WAVE,
			Site.root.resolve("clip.wav").toFile());
		PluginContext context = Site.document();

		Image image = context.getImage(new URL(base + "pic.png"));
		// The image is looked up again through another document's context, so the cache is shared
		// across documents.
		assertSame(image, Site.document().getImage(new URL(base + "pic.png")));
		MediaTracker tracker = new MediaTracker(new Canvas());
		tracker.addImage(image, 0);
		// The image loads in the background, so its width of 4 is read only after waiting for it,
		// for up to ten seconds.
		tracker.waitForAll(10000);
		assertEquals(4, image.getWidth(null));

		assertSame(context.getAudioClip(new URL(base + "clip.wav")), context.getAudioClip(new URL(base + "clip.wav")));
		// Site.requests logs every path fetched, so a single entry shows that the second
		// getAudioClip was served from the cache.
		assertEquals(1, Collections.frequency(Site.requests, "/clip.wav"));

		// A cached image, too, is refused to code that may not connect to its host.
		System.setSecurityManager(new SecurityManager()
		{
			public void checkPermission(Permission permission)
			{
				if (permission instanceof SocketPermission && permission.getActions().contains("connect"))
					throw new SecurityException(permission.getName());
			}
		});
		try
		{
			assertThrows(SecurityException.class, () -> context.getImage(new URL(base + "pic.png")));
		}
		finally
		{
			// Removing the manager keeps it from affecting the other tests in the JVM.
			System.setSecurityManager(null);
		}
	}
}
