import java.applet.Applet;
import java.util.function.Supplier;

// Records its life; a thread it starts in init notes when the applet's thread group is torn down.
public class Recorder extends Applet implements Supplier<String>
{
	private final StringBuffer log = new StringBuffer();

	public void init()
	{
		log.append("init ");
		Thread sleeper = new Thread(() -> {
			try { Thread.sleep(Long.MAX_VALUE); } catch (InterruptedException e) { log.append("interrupted "); }
		});
		sleeper.setDaemon(true);
		sleeper.start();
		if (getParameter("crash") != null)
			throw new IllegalStateException("crash");
	}

	public void start() { log.append("start "); }

	public void stop() { log.append("stop "); }

	public void destroy() { log.append("destroy in " + Thread.currentThread().getThreadGroup().getName() + " "); }

	public String get() { return log.toString(); }
}
