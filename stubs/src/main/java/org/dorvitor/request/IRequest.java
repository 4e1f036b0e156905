/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.request;

import org.dorvitor.urii.IIdentifier;

/** A kernel request. Verbs: SOURCE 1, SINK 2, EXISTS 4, DELETE 8, NEW 16, TRANSREPT 32, META 256. */
public interface IRequest
	{	int VERB_SOURCE = 1, VERB_SINK = 2, VERB_EXISTS = 4, VERB_DELETE = 8, VERB_NEW = 16, VERB_TRANSREPT = 32, VERB_META = 256;
	IIdentifier getIdentifier();
	int getVerb();
	Class getRepresentationClass();
	IRequestScopeLevel getRequestScope();
	}
