/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.urii;

/** Marker for metadata representations (endpoint, space, module meta). */
public interface IMetaRepresentation
	{
	}
