/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.representation;

/** An HDS tree indexed by value: the nodes that hold a value. */
public interface IHDSInversion
	{	IHDSNodeList getNodes(Object aValue);
	IHDSNode getRoot();
	}
