/*
 * Builds a sub-request for the stored request id and verb, converts each argument into either a
 * primary argument or a named argument identifier, sends the request, and wraps the response's
 * representation and metadata in a value. An argument named "primary" is evaluated and passed as a
 * response. Other arguments are passed by identifier: the variable's own identifier if it has one,
 * "dpml:" plus its id if it has a scope, or otherwise "dpml-arg:" plus the name, with the variable
 * stored in a subrequest context. When that context was created, it is layered as a durable scope
 * level over the caller's scope before the request is sent. If runtime logging is on, a line
 * listing the arguments is also logged.
 */
package org.dorvitor.lang.dpml.ast.impl;

import java.util.List;

import org.dorvitor.container.ILogger;
import org.dorvitor.lang.dpml.ast.IArgument;
import org.dorvitor.lang.dpml.ast.IIdentifierVariable;
import org.dorvitor.lang.dpml.ast.ILocation;
import org.dorvitor.lang.dpml.ast.IScope;
import org.dorvitor.lang.dpml.ast.IValue;
import org.dorvitor.lang.dpml.ast.IValueVariable;
import org.dorvitor.lang.dpml.ast.IVariable;
import org.dorvitor.lang.dpml.endpoint.DPMLRuntime;
import org.dorvitor.lang.dpml.endpoint.DPMLSubrequestContext;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFResponseReadOnlyImpl;
import org.dorvitor.layer0.util.PairList;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestFactory;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.ISpace;

public class SubRequest extends VariableImpl implements IValueVariable
{
	private final String mRequestId;
	private final int mVerb;
	private final List mArguments;
	private final ISpace mDPMLContext;
	

	public SubRequest(String aName, IScope aScope, ILocation aLocation, String aRequestId, int aVerb, List aArguments, ISpace aDPMLContext)
	{
		super(aName, aScope, aLocation);
		
		mRequestId = aRequestId;
		mVerb = aVerb;
		mArguments = aArguments;
		mDPMLContext = aDPMLContext;
	}
	
	public IValue getValue(INKFRequestContext aContext, IRequestScopeLevel aSubRequestContext, Class aRepresentationClass) throws NKFException
	{
		INKFRequest req = aContext.createRequest(mRequestId);
		req.setVerb(mVerb);
		req.setRepresentationClass(aRepresentationClass);
		
		DPMLSubrequestContext ctx = null;
		
		boolean debug = DPMLRuntime.shouldLog();
		PairList argDebug = null;
		if (debug)
		{
			argDebug = new PairList(mArguments.size());
		}
		
		for(int i=0; i<mArguments.size(); i++)
		{
			IArgument arg = (IArgument) mArguments.get(i);
			String name = arg.getName();
			if (name.equals("primary"))
			{
				IValueVariable var = (IValueVariable) DPMLRuntime.processArgument(arg, aContext, aSubRequestContext, true);
				IValue value = var.getValue(aContext, aSubRequestContext, Object.class);
				req.addPrimaryArgumentFromResponse(DPMLRuntime.createResponseWithMetaData(value, aContext));
			}
			else
			{
				IVariable var = DPMLRuntime.processArgument(arg, aContext, aSubRequestContext, true);
				
				String identifier;
				if (var instanceof IIdentifierVariable)
				{
					identifier = ((IIdentifierVariable)var).getIdentifier(aContext, aSubRequestContext);
				}
				else if (var.getScope() != null)
				{
					identifier = "dpml:"+var.getId();
				}
				else
				{
					// The context is created on the first unscoped, non-identifier argument of
					// this call, and later such arguments in the same call reuse it.
					if (ctx == null)
					{
						ctx = new DPMLSubrequestContext(aSubRequestContext, mDPMLContext, aContext.getCWU());
						
						//initialise the environment
						try
						{
							ctx.onCommissionSpace(aContext.getKernelContext().getKernel());
						}
						catch (Exception e) {}
					}
					ctx.putArgument(name, var);
					identifier = "dpml-arg:"+name;
				}
				req.addArgument(name, identifier);
				
				if (debug)
				{
					if (var.getName() != null)
					{
						// Named variables are logged as "this:" plus the name rather than their
						// request identifier.
						argDebug.put(name, "this:"+var.getName());
					}
					else
					{
						argDebug.put(name, identifier);
					}
				}
			}
		}
		
		if (debug)
		{
			StringBuffer sb = new StringBuffer(64);
			int s = argDebug.size();
			for(int i=0; i<s; i++)
			{
				sb.append(argDebug.getValue1(i));
				sb.append('=');
				sb.append(argDebug.getValue2(i));
				// The loop stops before the separator on the last pair, so two arguments give
				// "a=x, b=y" with no trailing comma.
				if (i >= s-1) break;
				sb.append(", ");
			}
			String argString = sb.toString();
			Object[] args = {getLocation().getSourceIdentity(), RequestFactory.verbString(mVerb), mRequestId, argString};
			String msg = aContext.formatMessage("MSG_LOG_REQ", args);
			ILogger logger = aContext.getKernelContext().getKernel().getLogger();
			logger.logRaw(5, DPMLRuntime.getInstance(), msg);
		}
		
		// The scope is set only after the loop, because ctx can only come into being while the
		// arguments are processed.
		if (ctx != null)
		{
			aSubRequestContext = RequestScopeLevelImpl.createDurableScopeLevel(ctx, aSubRequestContext);
		}
		req.setRequestScope(aSubRequestContext);
			
		INKFResponseReadOnly resp = aContext.issueRequestForResponse(req);
		// Metadata is read from the kernel response behind the NKF response, which needs resp to
		// be an NKFResponseReadOnlyImpl.
		return new ValueImpl(resp.getRepresentation(), ((NKFResponseReadOnlyImpl)resp).getKernelResponse().getMeta()); 
	}

}
