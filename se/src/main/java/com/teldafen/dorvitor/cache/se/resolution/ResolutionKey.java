package com.teldafen.dorvitor.cache.se.resolution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IResolution;

/**
 * Stored resolution: the identifier and verb, the spaces of the scope levels walked (innermost
 * down to the level at depth aUnresolvedScope where the endpoint was found), and the last use.
 */
public class ResolutionKey
	{
	private final String mIdentifier;
	private final int mVerb;
	private final Object[] mScope;
	private final int mResolveDepth;
	private final IResolution mResolution;
	/**
	 * Volatile so that a time set by getResolution in one thread is seen by other threads reading
	 * getLRU.
	 */
	private volatile long mLRU;

	public ResolutionKey(IRequest aUnresolved, int aUnresolvedScope, IResolution aResolution, long aNow)
		{
		mIdentifier = aUnresolved.getIdentifier().toString();
		mVerb = aUnresolved.getVerb();
		List<Object> spaces = new ArrayList<Object>();
		// Walks from the request's own level toward the root and stops at the first level whose
		// depth is below aUnresolvedScope, or at the root; mScope holds the innermost space first.
		for (IRequestScopeLevel l = aUnresolved.getRequestScope(); l != null && l.getDepth() >= aUnresolvedScope; l = l.getParent())
			{
			spaces.add(l.getSpace());
			}
		mScope = spaces.toArray();
		// Levels above the resolving one: a later request adds its own depth less this.
		mResolveDepth = aUnresolved.getRequestScope().getDepth() - aUnresolvedScope;
		mResolution = aResolution;
		mLRU = aNow;
		}

	public int hashCode()
		{
		// Equal keys always have equal identifiers, so hashing only the identifier agrees with
		// equals; keys that differ only in verb or scope share a bucket.
		return mIdentifier.hashCode();
		}

	public boolean equals(Object aOther)
		{
		// Lets the GetKey decide, so a comparison gives the same answer whichever way round it is
		// made.
		if (aOther instanceof GetKey) return aOther.equals(this);
		if (!(aOther instanceof ResolutionKey)) return false;
		ResolutionKey other = (ResolutionKey) aOther;
		// The order of the scope matters: the same spaces in another order do not match.
		return mIdentifier.equals(other.mIdentifier) && mVerb == other.mVerb && Arrays.equals(mScope, other.mScope);
		}

	/** The stored resolution; marks the key as used now. */
	public IResolution getResolution(IRequest aUnresolved, long aNow)
		{
		mLRU = aNow;
		return mResolution;
		}

	public String getIdentifier() { return mIdentifier; }
	public int getVerb() { return mVerb; }
	public Object[] getUnresolvedScope() { return mScope; }
	public int getResolveDepth() { return mResolveDepth; }
	public long getLRU() { return mLRU; }
	public Object[] getTransform() { return mResolution.getTransform(); }
	public IEndpoint getEndpoint() { return mResolution.getEndpoint(); }
	}
