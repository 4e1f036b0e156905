/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.representation;

/** Selects nodes. */
public interface IHDSPredicate
	{	boolean matches(IHDSNode aNode);
	}
