/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.scheduler;

import org.dorvitor.urii.impl.DorviTorError;

/** Marks the boundary of one request frame in a cause chain (errors). */
public class RequestFrameError extends DorviTorError
	{	public RequestFrameError(String aId, String aMessage, Throwable aCause)
		{	super(aId, aMessage, aCause);
		}
	}
