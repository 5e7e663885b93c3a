package opera;

import java.util.Hashtable;

public class PluginContextManager
{
	// Note: Though we're using Hashtable the entire thing should allways
	// be considered sync:ed since it's using by several threads.
	private static Hashtable contexts = new Hashtable();

	// Return the PluginContext associated with the given document_ptr,
	// creating it if needed. Contexts are deleted by calling
	// deleteContext -- from destroyPanel() internally.
	public static PluginContext getContext(int document_ptr)
	{
		// Lookup and insert share one lock, so each document_ptr maps to one context even with
		// concurrent callers.
		synchronized (contexts)
		{
			// Already here?
			PluginContext p = (PluginContext) contexts.get(new Integer(document_ptr));

			// No:
			if (p == null)
			{
				p = new PluginContext(document_ptr);
				contexts.put(new Integer(document_ptr), p);
			}

			// Return a reference to context or the created context:
			return p;
		}
	}

	// Delete a context:
	public static void deleteContext(PluginContext context)
	{
		synchronized (contexts)
		{
      // cleanup() runs under the contexts lock and before the entry is removed.
      context.cleanup(); 	
			contexts.remove(new Integer(context.document_ptr));
		}
	}
}
