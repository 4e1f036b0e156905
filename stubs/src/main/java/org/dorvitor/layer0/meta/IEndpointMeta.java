/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.meta;

import org.dorvitor.urii.IMetaRepresentation;

/** What an endpoint declares about itself. */
public interface IEndpointMeta extends IMetaRepresentation
	{	IIdentifierGrammar getIdentifierGrammar();
	int getVerbs();
	}
