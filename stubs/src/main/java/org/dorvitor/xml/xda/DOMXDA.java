/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.xml.xda;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** XPath access to a DOM document. */
public class DOMXDA
	{
	private final Document mDocument;
	private final XPath mXPath = XPathFactory.newInstance().newXPath();

	public DOMXDA(Document aDocument, boolean aCopy)
		{	mDocument = aCopy ? (Document) aDocument.cloneNode(true) : aDocument;
		}

	public Document getDocument() { return mDocument; }

	/** Renames the selected elements and their descendants into no namespace. */
	public void removeNS(String aPath, String aPrefix) throws Exception
		{	NodeList l = (NodeList) mXPath.evaluate(aPath, mDocument, XPathConstants.NODESET);
		for (int i = 0; i < l.getLength(); i++) strip(l.item(i));
		}

	private void strip(Node aNode)
		{	if (aNode.getNodeType() == Node.ELEMENT_NODE && aNode.getNamespaceURI() != null) aNode = mDocument.renameNode(aNode, null, aNode.getLocalName());
		for (Node c = aNode.getFirstChild(); c != null; c = c.getNextSibling()) strip(c);
		}

	public IXDAIterator iterator(String aPath) throws Exception
		{	NodeList l = (NodeList) mXPath.evaluate(aPath, mDocument, XPathConstants.NODESET);
		return new IXDAIterator()
			{	int mIndex = -1;
			public boolean hasNext() { return mIndex + 1 < l.getLength(); }
			public void next() { mIndex++; }
			public String getText(String aRelative, boolean aTrim) throws Exception
				{	Node n = (Node) mXPath.evaluate(aRelative, l.item(mIndex), XPathConstants.NODE);
				if (n == null) throw new Exception("no node " + aRelative);
				return aTrim ? n.getTextContent().trim() : n.getTextContent();
				}
			public void setText(String aRelative, String aText) throws Exception
				{	((Node) mXPath.evaluate(aRelative, l.item(mIndex), XPathConstants.NODE)).setTextContent(aText);
				}
			};
		}
	}
