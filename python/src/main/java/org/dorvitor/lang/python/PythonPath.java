/*
 * Ordered list of base URIs used to resolve a relative module reference to the first resource that
 * exists. It always starts with an empty base and a res:/ base, and further bases are appended
 * after them.
 */
package org.dorvitor.lang.python;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;

public class PythonPath
{
	ArrayList<URI> mPath = new ArrayList<URI>(6);
	
	public PythonPath()
	{
		addPath("");
		addPath("res:/");//fallback
	}
	
	
	public void addPath(String aPath)
	{
		// URI.create throws IllegalArgumentException for a string that is not a valid URI.
		mPath.add(URI.create(aPath));
	}
	
	/**
	 * Bases are tried in insertion order; e.g. base res:/lib/ with foo.py gives res:/lib/foo.py.
	 * An exception from exists is ignored and the next base is tried.
	 */
	public String resolvePath(String aRelativeURI, INKFRequestContext aContext) throws NKFException
	{
		for(Iterator<URI> it = mPath.iterator(); it.hasNext();)
		{
			URI u = it.next();
			URI r = u.resolve(aRelativeURI);
			
			String rs = r.toString();
			try
			{
				if(aContext.exists(rs))
				{
					return rs;
				}
			}
			catch (Exception e)
			{
				//gobble
			}
		}
		// Null when no base yields an existing resource.
		return null;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(256);
		for(Iterator<URI> it = mPath.iterator(); it.hasNext();)
		{
			URI u = it.next();
			sb.append(u.toString());
			sb.append("\n");
		}
		return sb.toString();
	}
}
