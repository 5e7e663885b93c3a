/*
 * Each JSObject call in init appends its result and a space to the log that get returns, and
 * JSObjectTest compares the whole string, so the order of these calls fixes the expected text.
 */
import java.applet.Applet;
import java.util.function.Supplier;

import netscape.javascript.JSObject;

// Talks to the page's window in init and records the answers.
public class Scripted extends Applet implements Supplier<String>
{
	private final StringBuffer log = new StringBuffer();

	public void init()
	{
		JSObject window = JSObject.getWindow(this);
		window.eval("function twice(x) { return 2 * x; }");
		// Numbers come back from the window as doubles, so twice(21) is logged as 42.0.
		log.append(window.call("twice", new Object[] { 21 })).append(' ');
		window.setMember("answer", "yes");
		log.append(window.getMember("answer")).append(' ');
		window.removeMember("answer");
		// A removed member reads back as null.
		log.append(window.getMember("answer")).append(' ');
		JSObject list = (JSObject) window.eval("[1, 2, 3]");
		list.setSlot(1, "b");
		log.append(list.getSlot(1)).append(' ').append(list.getSlot(0)).append(' ').append(list).append(' ');
		window.eval("var doc = { title: 'page', big: 1 < 2 }");
		JSObject doc = (JSObject) window.getMember("doc");
		log.append(doc.getMember("title")).append(' ').append(doc.getMember("big"));
	}

	public String get() { return log.toString(); }
}
