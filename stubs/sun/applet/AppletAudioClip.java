/*
 * Stand-in for the JDK-internal sun.applet.AppletAudioClip, which Java 17 no longer ships.
 * Loading and playing are handed on to the JDK's java.applet.Applet.newAudioClip.
 */
package sun.applet;

import java.applet.Applet;
import java.applet.AudioClip;
import java.net.URL;

public class AppletAudioClip implements AudioClip
{
	private final AudioClip clip;

	public AppletAudioClip(URL url)
	{
		clip = Applet.newAudioClip(url);
	}

	public void play()
	{
		clip.play();
	}

	public void loop()
	{
		clip.loop();
	}

	public void stop()
	{
		clip.stop();
	}
}
