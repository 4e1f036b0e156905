/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.request;

/** When a response stops being valid. */
public interface IExpiry
	{	boolean isExpired(long aNow);
	}
