/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.meta;

import org.dorvitor.urii.IMetaRepresentation;

/** What a space declares about itself. */
public interface ISpaceMeta extends IMetaRepresentation
	{	ISpaceElements getElements();
	}
