/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.meta;

import org.dorvitor.urii.IMetaRepresentation;

/** What an endpoint declares about itself. */
public interface IEndpointMeta extends IMetaRepresentation
	{	IIdentifierGrammar getIdentifierGrammar();
	int getVerbs();
	/** The arguments the endpoint declares, from its grammar and its declare calls. */
	default IEndpointArgumentMeta[] getArguments() { return new IEndpointArgumentMeta[0]; }
	/** The representation classes the endpoint answers with. */
	default Class[] getResponseClasses() { return new Class[0]; }
	}
