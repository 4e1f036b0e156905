/* Stand-in for an endpoint of another module (see README); not the real one. */
package org.dorvitor.module.standin;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import java.io.StringReader;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.w3c.dom.Document;

/**
 * active:xslt with the JDK's XSLT: the operator stylesheet applied to the operand. Every other
 * argument is a stylesheet parameter with its text, and document('arg:NAME') reads it as XML.
 */
public class XsltAccessor extends StandardAccessorImpl
	{
	public void onSource(INKFRequestContext aContext) throws Exception
		{	Transformer t = TransformerFactory.newInstance().newTransformer(new DOMSource(aContext.source("arg:operator", Document.class)));
		INKFRequestReadOnly req = aContext.getThisRequest();
		for (int i = 0; i < req.getArgumentCount(); i++)
			{	String name = req.getArgumentName(i);
			if (name.equals("operator") || name.equals("operand") || name.equals("activeType")) continue;
			try
				{	t.setParameter(name, aContext.source("arg:" + name, String.class));
				}
			catch (Exception e)
				{	// no text form: reachable through document() only
				}
			}
		t.setURIResolver((aHref, aBase) ->
			{	try
				{	return new StreamSource(new StringReader(aContext.source(aHref, String.class)), aHref);
				}
			catch (Exception e)
				{	throw new TransformerException(e);
				}
			});
		DOMResult result = new DOMResult();
		t.transform(new DOMSource(aContext.source("arg:operand", Document.class)), result);
		aContext.createResponseFrom(result.getNode()).setMimeType("text/html");
		}
	}
