/*
 * Stand-in for the Windows JDK's sun.awt.windows.WEmbeddedFrame, a frame embedded in a native
 * window, which Linux JDKs lack: a plain java.awt.Frame; the handle is not used.
 */
package sun.awt.windows;

import java.awt.Frame;

public class WEmbeddedFrame extends Frame
{
	public WEmbeddedFrame(int handle)
	{
	}
}
