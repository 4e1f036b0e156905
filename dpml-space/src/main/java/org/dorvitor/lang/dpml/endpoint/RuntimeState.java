package org.dorvitor.lang.dpml.endpoint;

import org.dorvitor.lang.dpml.ast.IScope;
import org.dorvitor.lang.dpml.ast.IValue;
import org.dorvitor.layer0.urii.ValueSpace;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.ISpace;

/**
 * The scope a script runs in: a scope level whose space serves the script's results as
 * dpml:ID identifiers, over the scope of the request that runs the script.
 */
public class RuntimeState implements IRequestScopeLevel, IScope
{
	/**
	 * Returned by getSpace, so results are served from this level of the scope.
	 */
	private final ValueSpace mResults = new ValueSpace(8);
	private final IRequestScopeLevel mParent;
	private final String mScriptIdentifier;

	public RuntimeState(IRequestScopeLevel aParent, String aScriptIdentifier)
	{
		mParent = aParent;
		// Used as the working URI when lazy arguments are evaluated.
		mScriptIdentifier = aScriptIdentifier;
	}

	public String getScriptIdentifier()
	{
		return mScriptIdentifier;
	}

	/** Serves the value as dpml: plus the variable's id. */
	public void putResult(String aId, IValue aValue)
	{
		mResults.put("dpml:" + aId, aValue.getRepresentation(), aValue.getMeta());
	}

	public ISpace getSpace()
	{
		return mResults;
	}

	public IRequestScopeLevel getParent()
	{
		return mParent;
	}

	public int getDepth()
	{
		// A level with no parent is 0; a level over a parent at depth 2 is 3.
		return mParent == null ? 0 : mParent.getDepth() + 1;
	}
}
