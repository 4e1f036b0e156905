/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.util;

import org.dorvitor.request.IRequestScopeLevel;

/** Loads classes as the innermost space of a request scope does. */
public class RequestScopeClassLoader extends ClassLoader
	{
	public RequestScopeClassLoader(IRequestScopeLevel aScope)
		{	super(aScope == null || aScope.getSpace().getClassLoader() == null ? RequestScopeClassLoader.class.getClassLoader() : aScope.getSpace().getClassLoader());
		}
	}
