/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.container;

import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.IResponse;

/** The cache of responses that the kernel consults around every request. */
public interface IRepresentationCache
	{	IResponse get(IRequest aRequest);
	void put(IResponse aResponse, IRequest aResolvedRequest);
	void putAdditionalUnresolvedScope(IRequestScopeLevel aUnresolvedScope, int aHighwaterMark, IRequest aResolved);
	void clear();
	}
