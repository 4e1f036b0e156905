/*
 * Turns a text resource into a RepRubyPath by reading the primary representation as a String and
 * splitting it into lines; each line is trimmed, and any line not starting with # or // is added
 * as a path entry.
 */
package org.dorvitor.lang.ruby.endpoint;

import java.io.LineNumberReader;
import java.io.StringReader;

import org.dorvitor.lang.ruby.representation.RepRubyPath;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;

public class RubyPathTransreptor extends StandardTransreptorImpl
{
    public RubyPathTransreptor()
    {
        declareToRepresentation(RepRubyPath.class);
        declareThreadSafe();
    }

    @SuppressWarnings("resource")
	public void onTransrept(INKFRequestContext aContext) throws Exception
	{
    	String text = (String) aContext.sourcePrimary(String.class);

    	LineNumberReader lnr = new LineNumberReader(new StringReader(text));
    	RepRubyPath path = new RepRubyPath();
    	while (true)
    	{
    		String line = lnr.readLine();
    		if (line == null) break;
    		line = line.trim();
    		// The check runs after trimming, so indented comment lines are dropped as well; for
    		// example "  # lib" is skipped while " lib/ruby " is added as "lib/ruby".
    		if (line.startsWith("#") || line.startsWith("//")) continue;
    		path.addPath(line);
    	}
    	
    	aContext.createResponseFrom(path);
		
	}

}
