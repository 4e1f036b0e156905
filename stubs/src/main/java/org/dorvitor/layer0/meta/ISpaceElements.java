/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.meta;

import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.ISpace;

/** The elements of a space: identifier, physical endpoint and the space it is delegated to. */
public interface ISpaceElements
	{	int size();
	IIdentifier getIdentifier(int aIndex);
	IEndpoint getPhysicalEndpoint(int aIndex);
	ISpace getDelegatedSpace(int aIndex);
	}
