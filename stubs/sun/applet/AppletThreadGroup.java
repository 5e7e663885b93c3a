/*
 * Stand-in for the JDK-internal sun.applet.AppletThreadGroup, which Java 17 no longer ships:
 * a plain thread group of that name.
 */
package sun.applet;

public class AppletThreadGroup extends ThreadGroup
{
	public AppletThreadGroup(String name)
	{
		super(name);
	}
}
