package org.dorvitor.lang.dpml.ast;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.request.IRequestScopeLevel;

/** A variable that evaluates to a value in the given scope. */
public interface IValueVariable extends IVariable
{
	/**
	 * aRepresentationClass is the class the requester asked for; SubRequest sets it on its
	 * request.
	 */
	IValue getValue(INKFRequestContext aContext, IRequestScopeLevel aScope, Class aRepresentationClass) throws NKFException;
}
