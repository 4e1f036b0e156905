/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.meta;

import java.net.URI;

import org.dorvitor.urii.IMetaRepresentation;

/** What a module declares about itself. */
public interface IModuleMeta extends IMetaRepresentation
	{	String getIdentifier();
	String getVersion();
	URI getSource();
	}
