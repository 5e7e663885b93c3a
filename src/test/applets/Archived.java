import java.applet.Applet;

// Served only inside archive.jar.
public class Archived extends Applet
{
}
