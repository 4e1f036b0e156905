/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.urii;

import org.dorvitor.urii.IIdentifier;

/** An identifier held as its text. */
public class SimpleIdentifierImpl implements IIdentifier
	{
	private final String mId;

	public SimpleIdentifierImpl(String aId) { mId = aId; }
	public String toString() { return mId; }
	public int hashCode() { return mId.hashCode(); }
	public boolean equals(Object aOther) { return aOther instanceof IIdentifier && mId.equals(aOther.toString()); }
	}
