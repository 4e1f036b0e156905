package org.dorvitor.lang.dpml.ast;

/** Where an element of a script comes from. */
public interface ILocation
{
	/** The identifier of the script. */
	String getSourceIdentity();
}
