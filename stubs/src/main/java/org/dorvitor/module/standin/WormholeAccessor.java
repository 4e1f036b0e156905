/* Stand-in for an endpoint of another module (see README); not the real one. */
package org.dorvitor.module.standin;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.urii.SimpleIdentifierImpl;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.ISpace;

/** active:wormhole: sources the uri argument inside the public space of that id and version. */
public class WormholeAccessor extends StandardAccessorImpl
	{
	public void onSource(INKFRequestContext aContext) throws Exception
		{	String id = aContext.getThisRequest().getArgumentValue("space");
		String version = aContext.getThisRequest().getArgumentValue("version");
		ISpace space = aContext.getKernelContext().getKernel().getSpace(new SimpleIdentifierImpl(id), version, version);
		if (space == null) throw new NKFException("Space not found", id + " " + version);
		INKFRequest req = aContext.createRequest(aContext.getThisRequest().getArgumentValue("uri"));
		req.setRequestScope(RequestScopeLevelImpl.createOrphanedRootScopeLevel(space, null));
		aContext.createResponseFrom(aContext.issueRequestForResponse(req));
		}
	}
