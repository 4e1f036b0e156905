/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.meta;

/** An argument an endpoint declares: its name and the representations it is sourced as. */
public interface IEndpointArgumentMeta
	{	String getName();
	Class[] getRepresentations();
	}
