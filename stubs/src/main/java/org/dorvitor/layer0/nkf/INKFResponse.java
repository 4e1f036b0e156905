/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.nkf;

/** The response an endpoint sets. setExpiry(EXPIRY_ALWAYS) keeps it from being reused. */
public interface INKFResponse extends INKFResponseReadOnly
	{	int EXPIRY_ALWAYS = 0, EXPIRY_NEVER = 1, EXPIRY_CONSTANT = 2, EXPIRY_DEPENDENT = 3;
	void setMimeType(String aMime);
	void setExpiry(int aType);
	void setExpiry(int aType, long aTime);
	void setHeader(String aName, Object aValue);
	Object getRepresentation();
	}
