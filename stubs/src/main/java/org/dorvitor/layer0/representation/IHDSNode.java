/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.representation;

/**
 * A tree of named nodes with values. Paths: "/a/b" from the root, "a/b" from this node, "@attr" for
 * an attribute, "*" for any name, ".." for the parent.
 */
public interface IHDSNode
	{	String getName();
	Object getValue();
	IHDSNode getParent();
	IHDSNode[] getChildren();
	IHDSNodeList getNodes(String aPath);
	IHDSNode getFirstNode(String aPath);
	Object getFirstValue(String aPath);
	}
