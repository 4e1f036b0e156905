/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.request;

/** A kernel response. */
public interface IResponse
	{	IRequest getRequest();
	Object getRepresentation();
	IResponseMeta getMeta();
	}
