/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.util;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/** XML writing helpers. */
public class XMLUtils
	{
	public static String escape(String aText)
		{	if (aText == null) return "";
		StringBuilder sb = new StringBuilder(aText.length());
		for (char c : aText.toCharArray())
			{	switch (c)
				{	case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
				}
			}
		return sb.toString();
		}

	public static void writeOpenTag(Writer aWriter, String aName) throws IOException
		{	aWriter.write("<" + aName + ">");
		}

	public static void writeCloseTag(Writer aWriter, String aName) throws IOException
		{	aWriter.write("</" + aName + ">");
		}

	public static void writeEscaped(Writer aWriter, String aName, String aText) throws IOException
		{	write(aWriter, aName, escape(aText));
		}

	/** Writes the element with its text as given (already XML). */
	public static void write(Writer aWriter, String aName, String aText) throws IOException
		{	aWriter.write("<" + aName + ">" + aText + "</" + aName + ">");
		}

	/** The node's path from the document root, as /a/b/@c. */
	public static String getPathFor(Node aNode)
		{	if (aNode == null || aNode.getNodeType() == Node.DOCUMENT_NODE) return "";
		if (aNode instanceof Attr) return getPathFor(((Attr) aNode).getOwnerElement()) + "/@" + aNode.getNodeName();
		return getPathFor(aNode.getParentNode()) + "/" + aNode.getNodeName();
		}

	public static String toXML(Node aNode, boolean aIndent, boolean aDeclaration) throws Exception
		{	Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, aDeclaration ? "no" : "yes");
		t.setOutputProperty(OutputKeys.INDENT, aIndent ? "yes" : "no");
		StringWriter sw = new StringWriter();
		t.transform(new DOMSource(aNode), new StreamResult(sw));
		return sw.toString();
		}
	}
