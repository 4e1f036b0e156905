/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.meta;

/** An argument an endpoint declares: its name and the representations it is sourced as. */
public interface IEndpointArgumentMeta
	{	String getName();
	Class[] getRepresentations();
	/** The kind of value the argument takes. */
	default ArgumentType getArgumentType() { return ArgumentType.REPRESENTATION; }

	/** Kinds of argument value. */
	enum ArgumentType { REPRESENTATION, STRING, XML, HDS, URI, BOOLEAN, INTEGER, FLOAT, POJO }
	}
