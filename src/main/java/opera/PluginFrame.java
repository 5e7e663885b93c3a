package opera;

import sun.awt.windows.WEmbeddedFrame;

// Put the applet in a AWT Frame
public class PluginFrame extends WEmbeddedFrame
{
	private PluginPanel panel;

	public PluginFrame(int parent, int handle, PluginPanel instPanel)
	{
		// call super class constructor
		super(handle);

		// The panel is added to this frame before loadApplet() runs, so the applet loads inside
		// the embedded frame.
		this.panel = instPanel;

		// add panel to frame
		add(panel);

		// finally, load the applet
		panel.loadApplet();
	}
}
