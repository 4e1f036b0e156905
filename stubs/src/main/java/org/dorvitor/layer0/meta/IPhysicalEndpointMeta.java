/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.meta;

import org.dorvitor.urii.IMetaRepresentation;

/** Metadata of an endpoint instance. */
public interface IPhysicalEndpointMeta extends IMetaRepresentation
	{
	}
