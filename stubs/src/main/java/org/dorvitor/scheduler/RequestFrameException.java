/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.scheduler;

import org.dorvitor.urii.impl.DorviTorException;

/** Marks the boundary of one request frame in a cause chain. */
public class RequestFrameException extends DorviTorException
	{	public RequestFrameException(String aId, String aMessage, Throwable aCause)
		{	super(aId, aMessage, aCause);
		}
	}
