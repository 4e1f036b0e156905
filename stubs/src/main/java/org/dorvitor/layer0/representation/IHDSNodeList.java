/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.representation;

import java.util.Comparator;

/** An ordered list of HDS nodes. */
public interface IHDSNodeList extends Iterable<IHDSNode>
	{	int size();
	IHDSNode get(int aIndex);
	IHDSNode getFirstNode();
	IHDSNodeList filter(IHDSPredicate aPredicate);
	IHDSNodeList sort(Comparator<IHDSNode> aComparator);
	}
