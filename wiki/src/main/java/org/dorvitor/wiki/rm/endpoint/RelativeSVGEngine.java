package org.dorvitor.wiki.rm.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * 
 * The <tt>RelativeSVGEngine</tt> sources the SVG document referenced by the operand and returns its
 * <tt>&lt;svg</tt> content wrapped for either an XHTML or a DocBook target.
 *
 */

public class RelativeSVGEngine extends StandardAccessorImpl{
	
	public RelativeSVGEngine() {
		declareThreadSafe();
	}

	@Override
	public void onSource(INKFRequestContext aContext) throws Exception {
		StringBuilder sb = new StringBuilder(32*1024);
		String type = aContext.getThisRequest().getArgumentValue("activeType");
		String operandURI = aContext.source("arg:operand", String.class);
		// The operand argument holds a URI, which is sourced again to get the SVG text.
		String operand = aContext.source(operandURI, String.class);
		Object result;
		
		//Keep the SVG document from its svg element onwards.
		if(type.endsWith("XHTML")){
			sb.append("<div class=\"svg\">");
	    	// Any XML declaration or doctype before the svg element is dropped. If "<svg" is
	    	// absent, indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
	    	sb.append(operand.substring(operand.indexOf("<svg")));
			sb.append("</div>");
			result = sb.toString();
		}
		else if(type.endsWith("DOCBOOK")){
			sb.append("<mediaobject><imageobject>");
	    	sb.append(operand.substring(operand.indexOf("<svg")));
			sb.append("</imageobject></mediaobject>");
			result = sb.toString();
		}
		else
			throw new NKFException("Unknown document type requested.");
		aContext.createResponseFrom(result);
	}
}
