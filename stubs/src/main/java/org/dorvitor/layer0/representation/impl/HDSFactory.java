/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.representation.impl;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dorvitor.layer0.representation.IHDSInversion;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.layer0.util.XMLUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads and writes HDS as XML: an element with only text becomes a node with that value,
 * attributes become "@name" nodes, child elements child nodes.
 */
public class HDSFactory
	{
	public static IHDSNode parseXML(InputStream aStream) throws Exception
		{	DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return fromDOM(f.newDocumentBuilder().parse(aStream));
		}

	public static IHDSNode fromDOM(Node aNode)
		{	HDSNodeImpl root = new HDSNodeImpl(null, null);
		Element e = aNode instanceof Document ? ((Document) aNode).getDocumentElement() : (Element) aNode;
		root.addChild(fromElement(e));
		return root;
		}

	private static HDSNodeImpl fromElement(Element aElement)
		{	HDSNodeImpl n = new HDSNodeImpl(aElement.getLocalName() == null ? aElement.getTagName() : aElement.getLocalName(), null);
		NamedNodeMap attrs = aElement.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
			{	Attr a = (Attr) attrs.item(i);
			if (!a.getName().startsWith("xmlns")) n.addChild(new HDSNodeImpl("@" + a.getName(), a.getValue()));
			}
		boolean hasElements = false;
		for (Node c = aElement.getFirstChild(); c != null; c = c.getNextSibling())
			{	if (c instanceof Element)
				{	hasElements = true;
				n.addChild(fromElement((Element) c));
				}
			}
		if (!hasElements && aElement.getFirstChild() != null) n.setValue(aElement.getTextContent());
		return n;
		}

	/** The node as a document; an unnamed root with other than one child is wrapped in "hds". */
	public static Document toDOM(IHDSNode aNode) throws Exception
		{	Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		if (aNode.getName() == null && aNode.getChildren().length == 1) aNode = aNode.getChildren()[0];
		d.appendChild(toElement(d, aNode));
		return d;
		}

	private static Element toElement(Document aDoc, IHDSNode aNode)
		{	Element e = aDoc.createElementNS(null, aNode.getName() == null ? "hds" : aNode.getName());
		if (aNode.getValue() != null) e.setTextContent(aNode.getValue().toString());
		for (IHDSNode c : aNode.getChildren())
			{	if (c.getName().startsWith("@")) e.setAttribute(c.getName().substring(1), String.valueOf(c.getValue()));
			else e.appendChild(toElement(aDoc, c));
			}
		return e;
		}

	public static String toXML(IHDSNode aNode)
		{	try
			{	return XMLUtils.toXML(toDOM(aNode), true, false);
			}
		catch (Exception e)
			{	throw new RuntimeException(e);
			}
		}

	private static void index(IHDSNode aNode, Map<Object, List<IHDSNode>> aIndex)
		{	if (aNode.getValue() != null) aIndex.computeIfAbsent(aNode.getValue().toString(), k -> new ArrayList<>()).add(aNode);
		for (IHDSNode c : aNode.getChildren()) index(c, aIndex);
		}

	/** Indexes every node of the tree by its value. */
	public static IHDSInversion invert(IHDSNode aRoot)
		{	Map<Object, List<IHDSNode>> index = new java.util.HashMap<>();
		index(aRoot, index);
		return new IHDSInversion()
			{	public IHDSNodeList getNodes(Object aValue)
				{	List<IHDSNode> l = index.get(String.valueOf(aValue));
				return new HDSNodeList(l == null ? new ArrayList<>() : l);
				}
			public IHDSNode getRoot() { return aRoot; }
			};
		}
	}
