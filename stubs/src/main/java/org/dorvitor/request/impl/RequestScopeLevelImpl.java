/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.request.impl;

import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.ISpace;

/** A scope level: a space on top of a parent level. Durable and non-durable levels behave alike here. */
public class RequestScopeLevelImpl implements IRequestScopeLevel
	{
	private final ISpace mSpace;
	private final IRequestScopeLevel mParent;

	private RequestScopeLevelImpl(ISpace aSpace, IRequestScopeLevel aParent)
		{	mSpace = aSpace;
		mParent = aParent;
		}

	/** A root level: resolution stays within the space; the requestor's scope is not walked. */
	public static IRequestScopeLevel createOrphanedRootScopeLevel(ISpace aSpace, IRequestScopeLevel aRequestorScope)
		{	return new RequestScopeLevelImpl(aSpace, null);
		}

	public static IRequestScopeLevel createDurableScopeLevel(ISpace aSpace, IRequestScopeLevel aParent)
		{	return new RequestScopeLevelImpl(aSpace, aParent);
		}

	public static IRequestScopeLevel createNonDurableScopeLevel(ISpace aSpace, IRequestScopeLevel aParent)
		{	return new RequestScopeLevelImpl(aSpace, aParent);
		}

	public ISpace getSpace() { return mSpace; }
	public IRequestScopeLevel getParent() { return mParent; }
	public int getDepth() { return mParent == null ? 0 : mParent.getDepth() + 1; }

	/** The level of this chain at the given depth. */
	public static IRequestScopeLevel atDepth(IRequestScopeLevel aScope, int aDepth)
		{	while (aScope != null && aScope.getDepth() > aDepth) aScope = aScope.getParent();
		return aScope;
		}

	public String toString()
		{	return mSpace + (mParent == null ? "" : " / " + mParent);
		}
	}
