/*
 * Checks that a Plugin counts as active only once plugin_id is set, and that getPeer then returns
 * that id.
 */
package netscape.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PluginTest
{
	@Test
	public void pluginIsActiveOnceItHasAPeer()
	{
		Plugin plugin = new Plugin();
		assertFalse(plugin.isActive());
		plugin.plugin_id = 7;
		assertTrue(plugin.isActive());
		assertEquals(7, plugin.getPeer());
	}
}
