/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.bnf;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Builds grammars in code, in the same form as a grammar document. */
public class BNFGrammarFactory
	{
	/** A new grammar when the parent is null, else a group inside the parent. */
	public static IGrammarGroup createGroup(IGrammarGroup aParent) throws Exception
		{	Element e;
		if (aParent == null)
			{	Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			e = d.createElement("grammar");
			d.appendChild(e);
			}
		else e = (Element) aParent.getElement().appendChild(aParent.getElement().getOwnerDocument().createElement("group"));
		Element element = e;
		return () -> element;
		}

	/** Literal text in the group. */
	public static void createText(IGrammarGroup aGroup, String aText)
		{	aGroup.getElement().appendChild(aGroup.getElement().getOwnerDocument().createTextNode(aText));
		}
	}
