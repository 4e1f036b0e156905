/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.urii;

/** A space that has an identifier and version. */
public interface ISpaceWithIdentity extends ISpace
	{	org.dorvitor.urii.IIdentifier getIdentifier();
	String getVersion();
	}
