/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.scheduler;

import org.dorvitor.request.IRequest;
import org.dorvitor.urii.IIdentifier;

/** A sub-request whose endpoint failed with an Error. */
public class SubrequestError extends RequestFrameError
	{
	private final Object mRequestee;
	private final IRequest mRequestOut;
	private final IIdentifier mEndpointId;

	public SubrequestError(Object aRequestee, IRequest aRequestOut, IIdentifier aEndpointId, Throwable aCause)
		{	super("SubrequestError", null, aCause);
		mRequestee = aRequestee;
		mRequestOut = aRequestOut;
		mEndpointId = aEndpointId;
		}

	public Object getRequestee() { return mRequestee; }
	public IRequest getRequestOut() { return mRequestOut; }
	public IIdentifier getEndpointIdentifier() { return mEndpointId; }
	}
