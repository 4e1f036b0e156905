/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.urii;

/** A resource identifier. */
public interface IIdentifier
	{	String toString();
	}
