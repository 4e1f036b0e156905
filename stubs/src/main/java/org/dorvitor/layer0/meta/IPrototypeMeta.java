/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.meta;

import org.dorvitor.urii.IMetaRepresentation;

/** Metadata of a prototype element: the endpoint class its instances are made of. */
public interface IPrototypeMeta extends IMetaRepresentation
	{	Class getPrototypeClass();
	}
