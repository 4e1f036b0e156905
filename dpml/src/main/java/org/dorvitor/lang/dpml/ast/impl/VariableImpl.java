/*
 * Base variable holding a name, scope and source location, and building a display id from the last
 * path segment of the source plus the name, or a hex counter value when there is no name.
 */
package org.dorvitor.lang.dpml.ast.impl;

import org.dorvitor.lang.dpml.ast.ILocation;
import org.dorvitor.lang.dpml.ast.IScope;
import org.dorvitor.lang.dpml.ast.IVariable;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;

public class VariableImpl implements IVariable
{
	private final String mName;
	private final IScope mScope;
	private String mId;
	private final ILocation mLocation;
	
	private static int sId;

	public VariableImpl(String aName, IScope aScope, ILocation aLocation)
	{
		mName = aName;
		mScope = aScope;
		mLocation = aLocation;
		
		String source = aLocation.getSourceIdentity();
		int j = source.lastIndexOf('/');
		// With j > 0, a source whose only slash is its first character stays whole; "a/b/c.dpml"
		// with name x gives the id "c.dpml(x)".
		if (j > 0)
		{
			source = source.substring(j+1);
		}
		
		mId = source+"(";
		if (mName != null)
		{
			mId += mName;
		}
		else
		{
			mId += generateUniqueId();
		}	
		
		mId += ")";
	}

	public String getName()
	{
		return mName;
	}

	public String getId()
	{
		return mId;
	}
	
	private String generateUniqueId()
	{
		int j;
		// Locking on the class gives concurrent constructors distinct counter values; a counter
		// value of 26 yields "1a".
		synchronized(VariableImpl.class)
		{
			j = sId++;
		}

		return Integer.toHexString(j);
	}

	public IScope getScope()
	{
		return mScope;
	}

	public void close(INKFRequestContext aContext) throws NKFException
	{
		//do nothing
	}

	public ILocation getLocation()
	{
		return mLocation;
	}

}
