/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.nkf;

import org.dorvitor.urii.impl.DorviTorException;

/** The exception endpoints throw. */
public class NKFException extends DorviTorException
	{
	public NKFException(String aMessage)
		{	super("NKFException", aMessage, null);
		}

	public NKFException(String aId, String aMessage)
		{	super(aId, aMessage, null);
		}

	public NKFException(String aId, String aMessage, Throwable aCause)
		{	super(aId, aMessage, aCause);
		}

	public NKFException(Throwable aCause)
		{	super("NKFException", null, aCause);
		}
	}
