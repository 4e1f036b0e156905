/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.urii;

/** What the kernel's exceptions and errors have in common. */
public interface IDorviTorThrowable
	{	String getId();
	boolean showNativeStack();
	}
