/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.urii;

/** The outcome of resolving a request: the endpoint, its space and the spaces walked to reach it. */
public interface IResolution
	{	IEndpoint getEndpoint();
	ISpace getSpace();
	Object[] getTransform();
	}
