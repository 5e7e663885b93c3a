package opera;

import static opera.Site.await;
import static opera.Site.base;
import static opera.Site.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Robot;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

import browser.Browser;

public class PluginPanelTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Site.start();
	}

	/**
	 * Reads the private appletState field by reflection, since a failed load or init shows only
	 * there; the test below waits for fixed values of it.
	 */
	private static int state(PluginPanel panel) throws Exception
	{
		Field state = PluginPanel.class.getDeclaredField("appletState");
		state.setAccessible(true);
		return state.getInt(panel);
	}

	@Test
	public void parameterIsFoundBeforeAttributeInAnyCase()
	{
		PluginContext context = Site.document();
		PluginPanel panel = context.getPanel(context.newPanel(new String[] { "NAME", "Width" }, new String[] { "attr", "10" },
			new String[] { "Name" }, new String[] { "param" }, base + "a/page.html"));
		// The tag has NAME as an attribute and Name as a parameter, so this result shows that
		// parameters win over attributes and that lookups ignore case.
		assertEquals("param", panel.getParameter("nAmE"));
		assertEquals("10", panel.getParameter("WIDTH"));
		// A name that is neither a parameter nor an attribute gives null.
		assertNull(panel.getParameter("height"));
		assertSame(context, panel.getAppletContext());
		assertEquals(base + "a/page.html", panel.getDocumentBase().toString());
	}

	@Test
	public void codeBaseComesFromAttributeOrPageFolderAndBadInputGivesMinusOne() throws Exception
	{
		PluginContext context = Site.document();
		String[] none = new String[0];
		PluginPanel withAttribute = context.getPanel(context.newPanel(new String[] { "codebase" }, new String[] { "lib" }, none, none, base + "a/page.html"));
		// A relative codebase resolves against the page's folder and gets a trailing slash: base +
		// "a/page.html" with "lib" gives base + "a/lib/".
		assertEquals(base + "a/lib/", withAttribute.getCodeBase().toString());
		PluginPanel fromPage = context.getPanel(context.newPanel(none, none, none, none, base + "a/page.html"));
		// Without a codebase attribute, the code base is the page's folder.
		assertEquals(base + "a/", fromPage.getCodeBase().toString());
		// A page string that is not a URL is expected to give -1 instead of a panel.
		assertEquals(-1, context.newPanel(none, none, none, none, "no url"));
		// A code attribute name with no matching value is likewise refused with -1.
		assertEquals(-1, context.newPanel(new String[] { "code" }, none, none, none, base + "a/page.html"));
	}

	@Test
	public void appletIsLoadedFromCodeBaseInitializedAndStarted() throws Exception
	{
		// Clearing the terminal keeps status lines from earlier tests from satisfying the wait
		// below.
		Site.terminal.reset();
		PluginContext context = Site.document();
		PluginPanel panel = context.getPanel(Site.embed(context, "code=Recorder.class", "width=100", "height=50"));
		await(() -> {
			String terminal = Site.terminal.toString();
			int initializing = terminal.indexOf("status: Initializing applet.");
			// The search for "Applet started." begins at the initializing line, so the status
			// lines must appear in that order.
			return initializing >= 0 && terminal.indexOf("status: Applet started.", initializing) > 0;
		});
		assertTrue(panel.isActive());
		assertEquals("init start ", log(panel.getApplet()));
		assertTrue(panel.getApplet().getClass().getClassLoader() instanceof PluginClassLoader);
		assertTrue(Site.requests.contains("/Recorder.class"));
		// A code value without the .class suffix is expected to load the same class.
		PluginPanel withoutSuffix = context.getPanel(Site.embed(context, "code=Recorder", "width=100", "height=50"));
		await(withoutSuffix::isActive);
	}

	@Test
	public void appletClassLoadsFromArchiveJar() throws Exception
	{
		PluginContext context = Site.document();
		PluginPanel panel = context.getPanel(Site.embed(context, "code=Archived.class", "archive=archive.jar", "width=100", "height=50"));
		await(panel::isActive);
		// Site deletes the loose Archived.class and keeps the class only in archive.jar, so an
		// active panel shows that the class came from the jar.
		assertTrue(Site.requests.contains("/archive.jar"));
	}

	@Test
	public void missingClassIsNotFoundAndThrowingInitCrashes() throws Exception
	{
		PluginContext context = Site.document();
		PluginPanel missing = context.getPanel(Site.embed(context, "code=Missing.class", "width=100", "height=50"));
		PluginPanel crashing = context.getPanel(Site.embed(context, "code=Recorder.class", "width=100", "height=50", "param:crash=yes"));
		await(() -> {
			// The reflective read can throw, so the lambda counts that as not yet, and await
			// retries every 10 ms, up to 1000 times.
			try { return state(missing) == 0x02 && state(crashing) == 0x05; } catch (Exception e) { return false; }
		});
		assertNull(missing.getApplet());
		assertFalse(crashing.isActive());
	}

	@Test
	public void appletStopsAndStartsAgain() throws Exception
	{
		PluginContext context = Site.document();
		PluginPanel panel = context.getPanel(Site.embed(context, "code=Recorder.class", "width=100", "height=50"));
		await(panel::isActive);
		panel.stopApplet();
		assertFalse(panel.isActive());
		panel.startApplet();
		assertTrue(panel.isActive());
		// Restarting calls the applet's stop and start again but not init.
		assertEquals("init start stop start ", log(panel.getApplet()));
	}

	@Test
	public void embedBoxAndAppletAreResized() throws Exception
	{
		PluginContext context = Site.document();
		PluginPanel panel = context.getPanel(Site.embed(context, "code=Recorder.class", "width=100", "height=50"));
		await(panel::isActive);
		// The frame's own first size comes back from the display; it is taken before the resize.
		new Robot().waitForIdle();
		// The native resize is expected to reach the frame, the applet and the width parameter
		// together.
		Browser.resizeEmbedBox(panel, 220, 130);
		assertEquals(220, panel.getParent().getWidth());
		assertEquals(130, panel.getApplet().getHeight());
		assertEquals("220", panel.getParameter("width"));
		panel.stopApplet();
		panel.startApplet();
		// The new size outlasts a stop and start of the applet.
		assertEquals(220, panel.getApplet().getWidth());
		// A resize made by the applet itself is expected to carry up to the panel and its frame as
		// well.
		panel.getApplet().resize(60, 40);
		assertEquals(60, panel.getWidth());
		assertEquals(40, panel.getHeight());
		assertEquals(60, panel.getParent().getWidth());
		panel.stopApplet();
		panel.startApplet();
		assertEquals(40, panel.getApplet().getHeight());
	}

	@Test
	public void destroyRunsAppletDestroyReleasesLoaderAndDropsContext() throws Exception
	{
		// A code base of its own, so that no other panel holds the class loader.
		Path solo = Files.createDirectories(Site.root.resolve("solo"));
		// A separate code base gives this applet a class loader of its own, so releasing that
		// loader affects no other panel.
		Files.copy(Site.root.resolve("Recorder.class"), solo.resolve("Recorder.class"));
		PluginContext context = Site.document();
		int instance = Site.embed(context, "code=Recorder.class", "codebase=solo", "width=100", "height=50");
		PluginPanel panel = context.getPanel(instance);
		await(panel::isActive);
		Object applet = panel.getApplet();
		Browser.destroyPanel(context, instance);
		// Recorder's sleeper thread logs "interrupted" only when its thread is interrupted, so
		// this waits for the applet's thread group to be torn down.
		await(() -> log(applet).contains("interrupted"));
		// destroy ran in the loader's thread group, which is named after the code base plus
		// "-threadGroup".
		assertTrue(log(applet).contains("destroy in " + base + "solo/-threadGroup"));
		assertNull(panel.getApplet());
		// After destroy, a lookup by the same document pointer is expected to make a new context,
		// because the old one was dropped.
		assertNotSame(context, PluginContextManager.getContext(context.document_ptr));
	}
}
