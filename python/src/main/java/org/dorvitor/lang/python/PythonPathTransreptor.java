/*
 * Parses plain text with one base URI per line into a PythonPath. Each line is trimmed, and lines
 * starting with # or // are skipped. Every other line is appended after the two default bases.
 */
package org.dorvitor.lang.python;

import java.io.LineNumberReader;
import java.io.StringReader;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer1.representation.IDeterminateStringRepresentation;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;

public class PythonPathTransreptor extends StandardTransreptorImpl
{

	public PythonPathTransreptor()
	{
		declareToRepresentation(PythonPath.class);
	}
	
	public void onTransrept(INKFRequestContext aContext) throws Exception
	{
		String s = ((IDeterminateStringRepresentation) aContext.sourcePrimary(IDeterminateStringRepresentation.class)).getString();
		LineNumberReader lnr = new LineNumberReader(new StringReader(s));
		
		PythonPath path = new PythonPath();
		String line;
		while((line = lnr.readLine()) != null)
		{
			line = line.trim();
			// Blank lines are not skipped: each one adds another empty base, repeating the first
			// default.
			if(line.startsWith("#") || line.startsWith("//"))
			{
				continue;
			}
			// An invalid URI on any line throws and fails the whole transreption.
			path.addPath(line);
		}
		aContext.createResponseFrom(path);
	}
	
	

}
