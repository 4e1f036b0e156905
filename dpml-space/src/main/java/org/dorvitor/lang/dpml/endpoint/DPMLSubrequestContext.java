package org.dorvitor.lang.dpml.endpoint;

import org.dorvitor.container.IKernel;
import org.dorvitor.lang.dpml.ast.IValueVariable;
import org.dorvitor.lang.dpml.ast.IVariable;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.ISpace;

/**
 * The space pushed on a sub-request's scope that answers its dpml-arg:NAME identifiers, each
 * evaluated only when the sub-request sources it.
 */
public class DPMLSubrequestContext extends DPMLValueSpace
{
	private final RuntimeState mState;

	public DPMLSubrequestContext(IRequestScopeLevel aScope, ISpace aDPMLSpace, String aCWU)
	{
		super(4, aScope);
		// The caller's working URI becomes the script identifier, so lazy arguments are evaluated
		// with it as working URI.
		mState = new RuntimeState(aScope, aCWU);
	}

	public void onCommissionSpace(IKernel aKernel) throws Exception
	{
		// Only marks the space commissioned; SubRequest ignores any exception thrown from here.
		setCommissioned(true);
	}

	/** The argument's variable is evaluated when a request sources dpml-arg:NAME. */
	public void putArgument(String aName, IVariable aVariable)
	{
		// The cast requires an IValueVariable.
		addLazyEvaluation("dpml-arg:" + aName, (IValueVariable) aVariable, mState);
	}
}
