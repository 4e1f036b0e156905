/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.util;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Rule checks: each rule is an XPath (from the element's document) selecting offending nodes, with its message. */
public class FastSchematron
	{
	/** Pairs of (offending node, message) for every node a rule selects. */
	public static PairList validate(Element aElement, PairList aRules) throws Exception
		{	PairList result = new PairList();
		XPath xp = XPathFactory.newInstance().newXPath();
		for (int i = 0; i < aRules.size(); i++)
			{	NodeList l = (NodeList) xp.evaluate((String) aRules.getValue1(i), aElement.getOwnerDocument(), XPathConstants.NODESET);
			for (int j = 0; j < l.getLength(); j++) result.put(l.item(j), aRules.getValue2(i));
			}
		return result;
		}
	}
