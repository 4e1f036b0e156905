/*
 * Builds a lookup probe from a live request, so the cache can find stored Key entries without
 * first building an Item. Its hash is the URI string's hash, the same as Key.hashCode, so it lands
 * in the bucket of any Key for that URI. equals then checks verb, representation fit and scope
 * spaces.
 */
package com.teldafen.dorvitor.cache.se.representation;

import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;

public class GetKey
	{
	private IRequestScopeLevel mScope;
	private String mURIString;
	private int mVerb;
	private Class mRepresentationClass;
	
	public GetKey(IRequest aRequest)
		{
		mURIString = aRequest.getIdentifier().toString();
		mVerb = aRequest.getVerb();
		mRepresentationClass = aRequest.getRepresentationClass();
		mScope = aRequest.getRequestScope();
		}

	public int hashCode()
		{
		return mURIString.hashCode();
		}
	
	public boolean equals(Object aOther)
		{
		Key other = (Key) aOther;
		
		boolean result = false;
		// A SINK or DELETE probe evicts, so it matches the stored item whatever verb stored it.
		if (mURIString.equals(other.getURI().toString()) && (mVerb == other.getItem().getVerb() || mVerb == 2 || mVerb == 8) && other.getItem().isSuitableRepresentationFor(mRepresentationClass))
			{
			result = true;
			
			// Compares other.getDepth()+1 levels from the innermost scope upward; e.g. depth 2
			// checks three spaces, and a probe chain shorter than that is a miss.
			IRequestScopeLevel rctx1 = mScope;
			IRequestScopeLevel rctx2 = other.getScope();
			for (int i = 0; i <= other.getDepth(); i++)
				{
				if (rctx1 == null || !rctx1.getSpace().equals(rctx2.getSpace()))
					{
					result = false;
					break;
					}
				rctx1 = rctx1.getParent();
				rctx2 = rctx2.getParent();
				}
			}
		return result;
		}
	
	public String toString()
		{
		StringBuffer sb = new StringBuffer(128);
		sb.append(mURIString);
		
		sb.append("        ");
		
		IRequestScopeLevel rc = mScope;
		while (rc != null)
			{
			sb.append(rc.getSpace());
			sb.append("...");
			rc = rc.getParent();
			}
		sb.append("        -> ");
		sb.append(" (" + mRepresentationClass + ")");
			
		return sb.toString();
		}
	}
