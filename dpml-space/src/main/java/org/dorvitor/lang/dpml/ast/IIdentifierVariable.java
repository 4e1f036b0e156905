package org.dorvitor.lang.dpml.ast;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.request.IRequestScopeLevel;

/** A variable that stands for an identifier, passed to sub-requests as it is. */
public interface IIdentifierVariable extends IVariable
{
	/**
	 * Returns the identifier passed to a sub-request in place of a value.
	 */
	String getIdentifier(INKFRequestContext aContext, IRequestScopeLevel aScope);
}
