package org.dorvitor.lang.dpml.ast;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;

/** A named element of a script; one with a scope is a result of the script. */
public interface IVariable
{
	String getName();
	String getId();
	/**
	 * A non-null scope makes it a script result, referenced as "dpml:" plus getId().
	 */
	IScope getScope();
	ILocation getLocation();
	void close(INKFRequestContext aContext) throws NKFException;
}
