/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.request;

/** Ordered name/value fields (headers, user metadata). */
public interface IRequestResponseFields
	{	int size();
	String getKey(int aIndex);
	Object getValue(int aIndex);
	Object getValue(String aKey);
	/** Whether the field passes on to sub-requests; none does here. */
	default boolean isSticky(int aIndex) { return false; }
	}
