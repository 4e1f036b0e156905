package org.dorvitor.lang.dpml.ast;

/** A named argument of a request in a script. */
public interface IArgument
{
	/**
	 * The name "primary" makes it the sub-request's primary argument.
	 */
	String getName();
	IVariable getVariable();
}
