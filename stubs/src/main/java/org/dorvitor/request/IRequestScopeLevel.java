/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.request;

import org.dorvitor.urii.ISpace;

/** One level of a request's scope: a space and the level beneath it. The root level has depth 0. */
public interface IRequestScopeLevel
	{	ISpace getSpace();
	IRequestScopeLevel getParent();
	int getDepth();
	default boolean isDurable() { return true; }
	}
