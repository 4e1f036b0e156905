/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.meta;

import org.dorvitor.urii.IMetaRepresentation;

/** Metadata of a representation element. */
public interface IRepresentationMeta extends IMetaRepresentation
	{	Class getImplementation();
	}
