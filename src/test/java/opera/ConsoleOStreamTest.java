/*
 * Checks that print, println and a single-byte write all reach the TextArea in order, with println
 * adding a newline.
 */
package opera;

import static org.junit.Assert.assertEquals;

import java.awt.TextArea;
import java.io.PrintStream;

import org.junit.Test;

public class ConsoleOStreamTest
{
	@Test
	public void printedTextAppearsInTextArea()
	{
		TextArea console = new TextArea();
		PrintStream out = new ConsoleOStream(console);
		out.print("hello ");
		out.println(42);
		out.write('!');
		assertEquals("hello 42\n!", console.getText());
	}
}
