package org.dorvitor.wiki.rm.endpoint;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.util.PairList;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * <p> The MarkupParserEndpoint aggregates the two stage wiki transformation.</p>
 * <p> In case , for example, we are trying to deal with a Mediawiki document as input and we want an XHTML document, this accessor returns an XHTML representation after:</p>
 * <ul>
 * <li>stripping the Mediawiki markup from the input document</li>
 * <li>running the templates found on the Mediawiki markup within the input document</li>
 * <li>parsing the XHTML document.</li>
 * </ul>
 * <p>The wiki markup used by the input document is determined by looking at the first line of the source document. We expect the wiki markup specification to follow a "<strong>#</strong>" (e.g. "#MEDIAWIKI").</p>
 * The template recognition is achieved by recursively substituting special markup tags e.g. {math}template invocation{/math} with placeholder tags.
 * <p>The target representation depends on the specified mode passed as argument to this accessor.
 *
 */

public class MarkupParserEndpoint extends StandardAccessorImpl{

   /**
    * Matches {name}body{/name}, where the closing name must equal the opening one. The body is
    * reluctant and may span lines. Templates nested inside a different name stay in the body and
    * are found again when the expanded value is rescanned. The name may be empty, as in {}x{/}.
    */
   Pattern mMacroPattern = Pattern.compile("\\{([a-zA-Z0-9]*)\\}(.*?)\\{/\\1\\}", Pattern.DOTALL | Pattern.MULTILINE);
   /**
    * Each placeholder ends with SUBSTITUTIONEND, so wikiSubstitutionPoint12end is consumed whole,
    * and digits that follow a placeholder in the text stay in the text.
    */
   Pattern mSubPattern = Pattern.compile("wikiSubstitutionPoint\\d+end", Pattern.DOTALL | Pattern.MULTILINE);
   
   private static final String SUBSTITUTIONKEY = "wikiSubstitutionPoint";
   private static final String SUBSTITUTIONEND = "end";
   private static final String WINK_PARSER_BASE = "wikiParser";
   private static final String WINK_ENGINE_XHTML_MODE = "/XHTML";
   private static final String WINK_ENGINE_DOCBOOK_MODE = "/DOCBOOK";
   private static final String WINK_PARSER_XHTML = WINK_PARSER_BASE + WINK_ENGINE_XHTML_MODE;
   
	   
	   
	public MarkupParserEndpoint() {
		declareThreadSafe();
		declareSourceRepresentation(String.class);
	}
	
	
	
	public void onSource(INKFRequestContext aContext) throws Exception {
		String type = aContext.getThisRequest().getArgumentValue("activeType");
		// Any activeType other than wikiParser/XHTML selects DocBook output.
		boolean xhtml = type.equals(WINK_PARSER_XHTML);
		
		String cwu = aContext.getCWU();
      // With no CWU, the operand argument becomes the CWU.
      if(cwu == null) aContext.setCWU(aContext.getThisRequest().getArgumentValue("operand"));
		
		String opd = aContext.source("arg:operand", String.class);
		
		LineNumberReader lr = new LineNumberReader(new StringReader(opd));
		String firstline = lr.readLine();
		String syntax = null;
		boolean replace = true;
		
      //Determine syntax of source document
		if(firstline != null && firstline.startsWith("#")){
			// For example, "#TEXTILE" gives "TEXTILE". The rest of the line is used verbatim in
			// the engine request path.
			syntax = firstline.substring(1);
		}
		else{//fallback to Mediawiki
			syntax = "MEDIAWIKI";
			replace = false;
		}
		
		if(replace){
			//strip out wiki syntax reference
			opd = opd.replaceFirst("#.*","");
		}
		
		//Replace templates with place-holder markup if any.
		PairList pl = new PairList(4);
		// Template bodies are swapped for plain placeholder words before parsing, so the wiki
		// parser never sees the template markup.
		opd = findMacros(opd, pl);
		
      //Obtain base URI to be used when resolving image paths/references.
		URI base = null;
		if(aContext.getThisRequest().argumentExists("base")){
			base = URI.create(aContext.getThisRequest().getArgumentValue("base"));
			//only use base url if it is relative since image paths are relative to it.
			if(base.isAbsolute())
				base = URI.create(base.getPath());
		}
      else {
         // With no base argument, an empty URI is used, so templates receive "" as their base.
         base = URI.create("");
      }
		
		// The parser engine request is issued with no CWU. The saved CWU is restored afterwards so
		// template requests made in recurseMacros see it.
		String tempCWU = aContext.getCWU();
		aContext.setCWU(null);
		
		//Obtain an XHTML or docbook representation from the wiki document
		INKFRequest req = aContext.createRequest("active:wikiParserEngine/" 
		      + (xhtml ? "XHTML" : "DOCBOOK")
				+ "/" + syntax);
		req.addArgumentByValue("operand", opd);
		req.addArgument("base", base.toString());
		req.setRepresentationClass(String.class);
		opd = (String)aContext.issueRequest(req);
		aContext.setCWU(tempCWU);
		
		//start recursive templates parsing if any
		boolean recurse = true;
		opd = recurseMacros(opd, pl, base.toString(), xhtml, aContext, recurse);

		INKFResponse resp = aContext.createResponseFrom(opd);
		resp.setMimeType("text/xml");
	}

   /**
    * Recursively method run template parsing where a template can contain other templates.
    * 
    * <p>The method looks for first match of a <i>PairList</i> place-holder pattern (e.g. "wikiSubstitutionPoint1end")
    * <br> Template execution is then triggered following a pattern lookup in the <i>PairList</i> (e.g. pl[index]). The returned result replaces the matched place-holder pattern
    * <br> If the result contains further templates they are substituted and the method is called again on them.
    * <br> If there isn't any further match, the next <i>PairList</i> pattern if any is evaluated, otherwise the result is directly returned.</p>
    * 
    * @param source - the string source for the template match.
    * @param pl - the PairList where place-holders alias and templates info are stored.
    * @param base - base path passed on to image templates.
    * @param xhtml - true if the output mode is XHTML otherwise DocBook is assumed.
    * @param aContext - the source aContext for the original request.
    * @param recurse - flag that allow recursion whenever is set to true.
    * @return transformed document with templates expanded/parsed.
    */
	
	private String recurseMacros(String source, PairList pl, String base, boolean xhtml, INKFRequestContext aContext, boolean recurse){
		//start at beginning of input
		int i = 0;
		int start = 0;
		Matcher m = mSubPattern.matcher(source);
		// Image templates at this level are numbered from 1 and sent as the "index" argument.
		int imgidx = 1;
		//find all template place-holders and replace them with appropriate representation
		while(m.find(start)){
			// Placeholders are paired with pl entries by the order they are found, not by their
			// numeric suffix. This relies on the parser engine keeping the placeholders in their
			// original document order.
			String engineType = (String)pl.getValue1(i);
			String value = (String)pl.getValue2(i);
			//Main template where invocation is executed.
			value = runMacros(engineType, value, base, xhtml, imgidx, aContext, recurse);
			//keep track of recursive calls of image type template
			if(engineType.equals("image"))
				imgidx++;
			
			PairList nestedTemplates = new PairList(2);
			
			//Recursively check for enclosed templates invocations, except within literal and image templates
			if(recurse && !engineType.equals("literal") && !engineType.equals("image")){
				value = findMacros(value, nestedTemplates);	
				for(int j = 0; j < nestedTemplates.size(); j++){				
					value = recurseMacros(value, nestedTemplates, base, xhtml, aContext, recurse);
				}
			}
			//replace current match and proceed; quoteReplacement keeps '$' and '\\' in the value as they are
			source = m.replaceFirst(Matcher.quoteReplacement(value));
			// replaceFirst resets the matcher and finds the first placeholder from index 0.
			// m.start() is where that placeholder began, which is also where its replacement
			// begins in the new source. Rescanning from there lets the scan continue without
			// re-reading earlier text.
			start = m.start();
			m.reset(source);
			i++;
		}
		return source;
	}
	
   /**
    * <p>Run Wink template engines on pattern found within the given operand.
    * This involves creating an active:wikiTemplateEngine request.</p>
    * 
    * @param engineType - String specifying the template engine type.
    * @param aValue - String representing the operand to process by Wink engine.
    * @param base - Base path that is complemented to image(s) path found within template operand.
    * @param xhtml - boolean reflecting whether the Mediawiki transformation is targeting XHTML or not (docBook).
    * @param imgidx - Index number used for uniquely identifying the current image.
    * @param aContext - A reference to the source aContext for the original request. 
    * @param recurse - flag which turn on or off further recursive processing of templates. Is turned off for "image" or "literal" type.
    * @return parsed or evaluated Wink template(s) for the input operand.
    */
	
	private String runMacros(String engineType, String aValue, String base, boolean xhtml, int imgidx, INKFRequestContext aContext, boolean recurse){
		String value = aValue;
		//is literal tag ?
		if(engineType.equals("literal")){
			recurse = false;
			if(xhtml)
				value = "<span class=\"literal\"><pre>"+XMLUtils.escape(value)+"</pre></span>";
			else
				value = "<literallayout>"+XMLUtils.escape(value)+"</literallayout>";	
		}
      //assumes general template representation
		else{
			String mode = xhtml ? WINK_ENGINE_XHTML_MODE : WINK_ENGINE_DOCBOOK_MODE;
			try {
				INKFRequest req = aContext.createRequest("active:wikiTemplateEngine/"+ engineType.toUpperCase() + mode);
				req.addArgumentByValue("operand", value);
				if(engineType.equals("image")){
					req.addArgument("index", "i:" + imgidx);
					req.addArgumentByValue("base", base);
					req.addArgument("entry", aContext.getThisRequest().getArgumentValue("operand"));
					recurse = false;
				}
				req.setRepresentationClass(String.class);
				value = (String)aContext.issueRequest(req);
				
			} catch (Exception e) {
				//trigger an error representation returns on parsing error.
				if(xhtml)
					value = "<div class=\"error\"><pre>"+XMLUtils.escape(value)+"</pre></div>";
				else
					value = "<error>"+XMLUtils.escape(value)+"</error>";
			}			
			if(xhtml)
				value = "<span class=\"sub."+engineType+"\">"+value+"</span>";
		}
		return value;
	}
	
   /**
    * Shallow match for templates within the given input source according to the pattern ({x}...{/x}) .
    * <p> The source is modified with a place-holder tag prefixed by "wikiSubstitutionPoint". The template information is kept in a PairList</p>
    * 
    * @param source - String containing the potential templates to be matched.
    * @param pl - PairList structure which keeps track of the template(s) enclosed within the input source.
    * @return modified input source with single level template substitute string.
    */
	private String findMacros(String source, PairList pl){
		Matcher m = mMacroPattern.matcher(source);
		int i = 1;
		//start at beginning of input
		int start = 0;
		//shallow replace
		while(m.find(start)){
			pl.put(m.group(1), m.group(2));
			// Placeholders are numbered from 1 in document order, for example
			// wikiSubstitutionPoint1end and wikiSubstitutionPoint2end. pl gets one (name, body) entry
			// per match in the same order.
			source = m.replaceFirst(SUBSTITUTIONKEY+ i + SUBSTITUTIONEND);
			start = m.start();
			m.reset(source);
			i++;
		}
		return source;
	}
}
