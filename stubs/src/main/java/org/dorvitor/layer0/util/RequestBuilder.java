/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.util;

import org.dorvitor.container.ILogger;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.impl.HDSFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a request document: identifier, optional verb (SOURCE, SINK, ...), optional
 * representation (a class name) and argument elements (attribute name) whose text is the
 * argument's identifier, or whose child element is passed by value as HDS.
 */
public class RequestBuilder
	{
	private final Element mRoot;

	public RequestBuilder(Document aRequest, ILogger aLogger)
		{	mRoot = aRequest.getDocumentElement();
		}

	public INKFRequest buildRequest(INKFRequestContext aContext, Object aPrimary, Object aUnused) throws Exception
		{	INKFRequest req = null;
		for (Node n = mRoot.getFirstChild(); n != null; n = n.getNextSibling())
			{	if (!(n instanceof Element)) continue;
			Element e = (Element) n;
			String text = e.getTextContent().trim();
			switch (e.getTagName())
				{	case "identifier": req = aContext.createRequest(text); break;
				case "verb": req.setVerb(Utils.parseVerbList(text)); break;
				case "representation": req.setRepresentationClass(Class.forName(text)); break;
				case "argument":
					Element value = null;
					for (Node c = e.getFirstChild(); c != null && value == null; c = c.getNextSibling()) if (c instanceof Element) value = (Element) c;
					if (value != null) req.addArgumentByValue(e.getAttribute("name"), HDSFactory.fromDOM(value));
					else req.addArgument(e.getAttribute("name"), text);
					break;
				default: break;
				}
			}
		if (req == null) throw new IllegalArgumentException("request has no identifier");
		if (aPrimary != null) req.addPrimaryArgument(aPrimary);
		return req;
		}
	}
