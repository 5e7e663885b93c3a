/*
 * Embeds the Scripted applet on a fresh document, waits until its panel is active, and compares
 * the log that its init wrote through the Rhino-backed window.
 */
package opera;

import static opera.Site.await;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// netscape.javascript.JSObject, as an applet served by Site uses it.
public class JSObjectTest
{
	@Test
	public void appletTalksToThePagesWindow() throws Exception
	{
		Site.start();
		PluginContext context = Site.document();
		PluginPanel panel = context.getPanel(Site.embed(context, "code=Scripted.class", "width=50", "height=50"));
		await(panel::isActive);
		assertEquals("42.0 yes null b 1.0 1,b,3 page true", Site.log(panel.getApplet()));
	}
}
