/*
 * Converts wiki markup into an XHTML fragment or DocBook using the Mylyn WikiText parser. onSource
 * picks a MarkupLanguage from the syntax argument and a DocumentBuilder from the mode argument. It
 * parses the operand into an in-memory byte buffer and returns that text as text/xml. In XHTML
 * mode the builder emits no document wrapper, so the output is enclosed in a div to give it one
 * root element.
 */
package org.dorvitor.wiki.rm.endpoint;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;

import org.eclipse.mylyn.wikitext.confluence.core.ConfluenceLanguage;
import org.eclipse.mylyn.wikitext.core.parser.DocumentBuilder;
import org.eclipse.mylyn.wikitext.core.parser.MarkupParser;
import org.eclipse.mylyn.wikitext.core.parser.builder.DocBookDocumentBuilder;
import org.eclipse.mylyn.wikitext.core.parser.builder.HtmlDocumentBuilder;
import org.eclipse.mylyn.wikitext.core.parser.markup.MarkupLanguage;
import org.eclipse.mylyn.wikitext.mediawiki.core.MediaWikiLanguage;
import org.eclipse.mylyn.wikitext.textile.core.TextileLanguage;
import org.eclipse.mylyn.wikitext.tracwiki.core.TracWikiLanguage;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * This accessor converts wiki markup text (Textile, MediaWiki, TracWiki or Confluence, chosen by the
 * <i>syntax</i> argument) to an XHTML fragment or a DocBook representation, chosen by the <i>mode</i> argument.
 */

public class TextileJParserEndpoint extends StandardAccessorImpl{
	
	private static final String XHTML_MODE = "XHTML";
	private static final String DOCBOOK_MODE = "DOCBOOK";
	
	public TextileJParserEndpoint() {
		declareThreadSafe();
	}

	@Override
	public void onSource(INKFRequestContext aContext) throws Exception {
		String mode = aContext.getThisRequest().getArgumentValue("mode");
		
		String opd = aContext.source("arg:operand", String.class);
		
		URI base = null;
		if(aContext.getThisRequest().argumentExists("base")){
			base = URI.create(aContext.getThisRequest().getArgumentValue("base"));
			if(base.isAbsolute())
				base = URI.create(base.getPath());
		}
		String syntax = aContext.getThisRequest().getArgumentValue("syntax");
		MarkupLanguage language = null;
		// Only these four exact uppercase names are accepted; any other value throws before
		// parsing starts.
		if(syntax.equals("TEXTILE"))
			language = new TextileLanguage();
		else if(syntax.equals("MEDIAWIKI"))
			language = new MediaWikiLanguage();
		else if(syntax.equals("TRACWIKI"))
			language = new TracWikiLanguage();
		else if(syntax.equals("CONFLUENCE"))
			language = new ConfluenceLanguage();
		else
			throw new Exception("Unsupported syntax: " + syntax);
		
		MarkupParser parser = new MarkupParser(language);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
		DocumentBuilder builder = null;
		// The writer and the later baos.toString both use the platform default charset, so the
		// bytes decode the way they were encoded.
		OutputStreamWriter writer = new OutputStreamWriter(baos);
		boolean xhtml = true;
		
		if(mode.equals(XHTML_MODE)){
			HtmlDocumentBuilder htmlBuilder = new HtmlDocumentBuilder(writer);
			htmlBuilder.setEmitAsDocument(false);
			// The opening div goes straight into baos before the builder writes anything through
			// the writer, so it comes first.
			baos.write("<div>".getBytes());
			if(base != null)
				htmlBuilder.setBase(base);
			builder = htmlBuilder;
		}
		else if(mode.equals(DOCBOOK_MODE)){
			xhtml = false;
			DocBookDocumentBuilder docBookBuilder = new DocBookDocumentBuilder(writer);
			if(base != null)
				docBookBuilder.setBase(base);
			builder = docBookBuilder;
		}
		else{
			throw new Exception("Unsupported mode: " + mode);
		}

		parser.setBuilder(builder);
		
		parser.parse(opd);

		// Closing the writer flushes the builder's buffered output into baos; this must happen
		// before the closing div is appended, or the div could land ahead of content not yet
		// flushed.
		writer.close();
		if(xhtml)
			baos.write("</div>".getBytes());
		baos.close();
		opd = baos.toString();
		
		
		INKFResponse resp = aContext.createResponseFrom(opd);
		resp.setMimeType("text/xml");
	}

}
