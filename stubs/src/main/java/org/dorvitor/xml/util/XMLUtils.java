/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.xml.util;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** DOM helpers. */
public class XMLUtils
	{
	public static Document parse(Reader aReader) throws Exception
		{	return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(aReader));
		}

	public static Element getFirstChildElement(Element aElement)
		{	for (Node n = aElement.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) return (Element) n;
		return null;
		}

	/** The text directly inside the element, not in its child elements. */
	public static String getText(Element aElement)
		{	StringBuilder sb = new StringBuilder();
		for (Node n = aElement.getFirstChild(); n != null; n = n.getNextSibling()) if (n.getNodeType() == Node.TEXT_NODE) sb.append(n.getNodeValue());
		return sb.toString();
		}
	}
