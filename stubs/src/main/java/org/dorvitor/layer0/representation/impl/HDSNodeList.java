/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.representation.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.layer0.representation.IHDSPredicate;

/** An ordered list of HDS nodes. */
public class HDSNodeList implements IHDSNodeList
	{
	private final List<IHDSNode> mNodes;

	public HDSNodeList(List<IHDSNode> aNodes) { mNodes = aNodes; }

	public int size() { return mNodes.size(); }
	public IHDSNode get(int aIndex) { return mNodes.get(aIndex); }
	public IHDSNode getFirstNode() { return mNodes.isEmpty() ? null : mNodes.get(0); }
	public Iterator<IHDSNode> iterator() { return mNodes.iterator(); }

	public IHDSNodeList filter(IHDSPredicate aPredicate)
		{	List<IHDSNode> l = new ArrayList<>();
		for (IHDSNode n : mNodes) if (aPredicate.matches(n)) l.add(n);
		return new HDSNodeList(l);
		}

	public IHDSNodeList sort(Comparator<IHDSNode> aComparator)
		{	List<IHDSNode> l = new ArrayList<>(mNodes);
		l.sort(aComparator);
		return new HDSNodeList(l);
		}

	public String toString()
		{	StringBuilder sb = new StringBuilder("<nodes>");
		for (IHDSNode n : mNodes) sb.append(HDSFactory.toXML(n));
		return sb.append("</nodes>").toString();
		}
	}
