/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.meta;

/** An identifier that does not fit a grammar. */
public class GrammarException extends Exception
	{	public GrammarException(String aMessage)
		{	super(aMessage);
		}
	}
