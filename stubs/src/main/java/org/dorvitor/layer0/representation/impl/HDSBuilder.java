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

	public void popNode()
		{	mCurrent = (HDSNodeImpl) mCurrent.getParent();
		}

	public IHDSNode getRoot()
		{	return mRoot;
		}
	}
