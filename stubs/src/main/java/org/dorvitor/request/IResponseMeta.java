/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.request;

/** A response's metadata. */
public interface IResponseMeta
	{	String getMimeType();
	IExpiry getExpiry();
	IRequestResponseFields getUserMetaData();
	}
