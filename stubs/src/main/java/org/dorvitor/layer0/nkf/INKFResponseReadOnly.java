/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.nkf;

/** A response received from a sub-request. */
public interface INKFResponseReadOnly
	{	Object getRepresentation();
	String getMimeType();
	Object getHeaderValue(String aName);
	}
