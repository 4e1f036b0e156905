/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.representation.impl;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;

/** A node of an HDS tree; the root of a tree has no name. */
public class HDSNodeImpl implements IHDSNode
	{
	private final String mName;
	private Object mValue;
	private HDSNodeImpl mParent;
	private final List<IHDSNode> mChildren = new ArrayList<>();

	public HDSNodeImpl(String aName, Object aValue)
		{	mName = aName;
		mValue = aValue;
		}

	/** A node whose parent is given; the parent lists it once its children are set. */
	public HDSNodeImpl(String aName, HDSNodeImpl aParent)
		{	mName = aName;
		mParent = aParent;
		}

	public void setChildren(IHDSNode[] aChildren)
		{	setChildren(java.util.Arrays.asList(aChildren));
		}

	public void setChildren(List<IHDSNode> aChildren)
		{	mChildren.clear();
		for (IHDSNode c : aChildren) addChild((HDSNodeImpl) c);
		}

	public HDSNodeImpl addChild(HDSNodeImpl aChild)
		{	aChild.mParent = this;
		mChildren.add(aChild);
		return aChild;
		}

	public void setValue(Object aValue) { mValue = aValue; }
	public String getName() { return mName; }
	public Object getValue() { return mValue; }
	public IHDSNode getParent() { return mParent; }
	public IHDSNode[] getChildren() { return mChildren.toArray(new IHDSNode[0]); }

	public IHDSNodeList getNodes(String aPath)
		{	List<IHDSNode> current = new ArrayList<>();
		IHDSNode start = this;
		if (aPath.startsWith("/"))
			{	while (start.getParent() != null) start = start.getParent();
			}
		current.add(start);
		for (String step : aPath.split("/"))
			{	if (step.isEmpty() || step.equals(".")) continue;
			List<IHDSNode> next = new ArrayList<>();
			for (IHDSNode n : current)
				{	if (step.equals(".."))
					{	if (n.getParent() != null) next.add(n.getParent());
					}
				else for (IHDSNode c : n.getChildren())
					{	if (step.equals("*") || step.equals(c.getName())) next.add(c);
					}
				}
			current = next;
			}
		return new HDSNodeList(current);
		}

	public IHDSNode getFirstNode(String aPath)
		{	return getNodes(aPath).getFirstNode();
		}

	public Object getFirstValue(String aPath)
		{	IHDSNode n = getFirstNode(aPath);
		return n == null ? null : n.getValue();
		}

	public String toString()
		{	return HDSFactory.toXML(this);
		}
	}
