/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.container;

/** Message formatting: with no text for a key, the key and its arguments are the message. */
public interface IMessages
	{	String formatMessage(String aKey, Object... aArgs);
	}
