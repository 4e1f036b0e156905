/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.representation.impl;

import org.dorvitor.layer0.representation.IHDSNode;

/** Builds an HDS tree under an unnamed root. */
public class HDSBuilder
	{
	private final HDSNodeImpl mRoot = new HDSNodeImpl(null, null);
	private HDSNodeImpl mCurrent = mRoot;

	public void pushNode(String aName)
		{	pushNode(aName, null);
		}

	public void pushNode(String aName, Object aValue)
		{	mCurrent = mCurrent.addChild(new HDSNodeImpl(aName, aValue));
		}

	public void addNode(String aName, Object aValue)
		{	mCurrent.addChild(new HDSNodeImpl(aName, aValue));
		}

	/** Adds a copy of the node and its subtree under the current node. */
	public void importNode(IHDSNode aNode)
		{	if (aNode == null) return;
		pushNode(aNode.getName(), aNode.getValue());
		importChildren(aNode);
		popNode();
		}

	/** Adds copies of the node's children under the current node. */
	public void importChildren(IHDSNode aNode)
		{	for (IHDSNode c : aNode.getChildren()) importNode(c);
		}

	public void popNode()
		{	mCurrent = (HDSNodeImpl) mCurrent.getParent();
		}

	/** Moves the cursor to a node of this builder's tree. */
	public void setCursor(IHDSNode aNode)
		{	mCurrent = (HDSNodeImpl) aNode;
		}

	public void setValue(Object aValue)
		{	mCurrent.setValue(aValue);
		}

	/** How many nodes are pushed and not popped; 0 at the root. */
	public int getCursorDepth()
		{	int d = 0;
		for (IHDSNode n = mCurrent; n != mRoot; n = n.getParent()) d++;
		return d;
		}

	public IHDSNode getRoot()
		{	return mRoot;
		}
	}
