package com.teldafen.dorvitor.cache.se.resolution;

import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;

/**
 * Lookup probe built straight from a request, so the table can be searched without creating a
 * ResolutionKey. Its equals compares against stored ResolutionKey objects.
 */
public class GetKey
	{
	private final String mURIString;
	private final int mVerb;
	private final IRequestScopeLevel mScope;

	public GetKey(IRequest aRequest)
		{
		mURIString = aRequest.getIdentifier().toString();
		mVerb = aRequest.getVerb();
		mScope = aRequest.getRequestScope();
		}

	public int hashCode()
		{
		// Must agree with ResolutionKey.hashCode.
		return mURIString.hashCode();
		}

	/**
	 * Matches a key of the same identifier and verb whose walked scope levels are the same spaces
	 * as this request's innermost levels.
	 */
	public boolean equals(Object aOther)
		{
		if (!(aOther instanceof ResolutionKey)) return false;
		ResolutionKey other = (ResolutionKey) aOther;
		if (!mURIString.equals(other.getIdentifier()) || mVerb != other.getVerb()) return false;
		Object[] spaces = other.getUnresolvedScope();
		IRequestScopeLevel level = mScope;
		for (int i = 0; i < spaces.length; i++)
			{
			if (level == null || level.getSpace() != spaces[i]) return false;
			level = level.getParent();
			}
		return true;
		}
	}
