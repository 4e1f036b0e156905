/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.scheduler;

import org.dorvitor.request.IResponseMeta;
import org.dorvitor.request.impl.MetaImpl;

/**
 * Response metadata as the caches see it: cost, and the scope depths the response depends on
 * (the deepest level of the request's scope, counted from the root at 0, that affected it).
 */
public interface IInternalResponseMeta extends IResponseMeta
	{	long getTotalCost();
	int getResolvedScope();
	int getUnresolvedScope();

	static IInternalResponseMeta cloneWithScope(IInternalResponseMeta aMeta, int aUnresolvedScope)
		{	MetaImpl m = new MetaImpl((MetaImpl) aMeta);
		m.setScopes(aMeta.getResolvedScope(), aUnresolvedScope);
		return m;
		}
	}
