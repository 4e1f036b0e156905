/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.nkf.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.impl.Kernel;
import org.dorvitor.layer0.nkf.INKFAsyncRequestHandle;
import org.dorvitor.layer0.nkf.INKFKernelContext;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.request.IExpiry;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.IResponse;
import org.dorvitor.request.impl.MetaImpl;
import org.dorvitor.request.impl.RequestImpl;
import org.dorvitor.scheduler.IInternalResponseMeta;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.impl.DorviTorException;

/**
 * An endpoint's view of its request. Sub-requests are scoped at the request's (resolved) scope,
 * arguments are sourced in the requestor's scope, and relative identifiers resolve against the
 * current working URI. It records the scope depth and expiry of each sub-response.
 */
public class NKFContextImpl implements INKFRequestContext, INKFKernelContext
	{
	private final Kernel mKernel;
	private final NKFRequestReadOnlyImpl mRequest;
	private final IEndpoint mEndpoint;
	private final ParametersImpl mParams;
	private IRequestScopeLevel mScope;
	private String mCWU, mRuntimeSource;
	private NKFResponseImpl mResponse;
	private int mMinDepth = Integer.MAX_VALUE, mArgDepth = -1;
	private final List<IExpiry> mExpiries = new ArrayList<>();

	public NKFContextImpl(IKernel aKernel, ISpace aSpace, NKFRequestReadOnlyImpl aRequest, IEndpoint aEndpoint, ParametersImpl aParams)
		{	mKernel = (Kernel) aKernel;
		mRequest = aRequest;
		mEndpoint = aEndpoint;
		mParams = aParams;
		mScope = aRequest.getKernelRequest().getRequestScope();
		mCWU = aRequest.getKernelRequest().mCWU;
		}

	public INKFKernelContext getKernelContext() { return this; }
	public IKernel getKernel() { return mKernel; }
	public IRequest getThisKernelRequest() { return mRequest.getKernelRequest(); }
	public RequestImpl getThisKernelRequestImpl() { return mRequest.getKernelRequest(); }
	public INKFRequestReadOnly getThisRequest() { return mRequest; }
	public void setRequestScope(IRequestScopeLevel aScope) { mScope = aScope; }
	public IRequestScopeLevel getRequestScope() { return mScope; }
	public String getCWU() { return mCWU; }
	public void setCWU(String aCWU) { mCWU = aCWU; }
	public void setRuntimeSourceIdentifier(String aId) { mRuntimeSource = aId; }
	public String getRuntimeSourceIdentifier() { return mRuntimeSource; }
	public Object getParamValue(String aName) { return mParams.get(aName); }
	public NKFResponseImpl getResponse() { return mResponse; }
	public boolean isResponseSet() { return mResponse != null; }
	public int getMinDepth() { return mMinDepth; }
	/** The deepest level of the requestor's scope that an argument was found at. */
	public int getArgumentDepth() { return mArgDepth; }
	public List<IExpiry> getExpiries() { return mExpiries; }

	/** Resolves a relative identifier against the current working URI. */
	private String absolute(String aId)
		{	if (mCWU == null || aId.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) return aId;
		return java.net.URI.create(mCWU).resolve(aId).toString();
		}

	public Object source(String aIdentifier) throws NKFException { return source(aIdentifier, null); }

	public <T> T source(String aIdentifier, Class<T> aClass) throws NKFException
		{	return (T) sourceForResponse(aIdentifier, aClass).getRepresentation();
		}

	public INKFResponseReadOnly sourceForResponse(String aIdentifier) throws NKFException
		{	return sourceForResponse(aIdentifier, null);
		}

	private INKFResponseReadOnly sourceForResponse(String aIdentifier, Class aClass) throws NKFException
		{	if (aIdentifier.startsWith("arg:"))
			{	String value = mRequest.getArgumentValue(aIdentifier.substring(4));
			if (value == null) throw new NKFException("Argument not found", aIdentifier);
			RequestImpl r = new RequestImpl(value, IRequest.VERB_SOURCE, aClass, mRequest.getKernelRequest().mRequestorScope);
			IResponse resp = issue(r);
			mArgDepth = Math.max(mArgDepth, ((IInternalResponseMeta) resp.getMeta()).getUnresolvedScope());
			return new NKFResponseReadOnlyImpl(resp);
			}
		if (aIdentifier.startsWith("param:"))
			{	Object v = mParams.get(aIdentifier.substring(6));
			if (v == null) throw new NKFException("Parameter not found", aIdentifier);
			// a text parameter is the identifier of its value; a document parameter is the value
			if (v instanceof String) return sourceForResponse((String) v, aClass);
			return new NKFResponseReadOnlyImpl(new org.dorvitor.request.impl.ResponseImpl(null, aClass == null ? v : transrept(v, aClass), new MetaImpl()));
			}
		INKFRequest req = createRequest(aIdentifier);
		req.setRepresentationClass(aClass);
		return issueRequestForResponse(req);
		}

	public Object sourcePrimary(Class aClass) throws NKFException
		{	Object p = mRequest.getPrimary();
		return p == null || aClass == null ? p : transrept(p, aClass);
		}

	public void sink(String aIdentifier, Object aValue) throws NKFException
		{	INKFRequest req = createRequest(aIdentifier);
		req.setVerb(IRequest.VERB_SINK);
		req.addPrimaryArgument(aValue);
		issueRequest(req);
		}

	public boolean exists(String aIdentifier) throws NKFException
		{	INKFRequest req = createRequest(aIdentifier);
		req.setVerb(IRequest.VERB_EXISTS);
		req.setRepresentationClass(Boolean.class);
		return Boolean.TRUE.equals(issueRequest(req));
		}

	public Object transrept(Object aValue, Class aClass) throws NKFException
		{	try
			{	return mKernel.transrept(aValue, aClass, mScope);
			}
		catch (DorviTorException e)
			{	throw wrap(e);
			}
		}

	/** A kernel failure as the NKFException that endpoints catch; a wrapper without message. */
	private static NKFException wrap(DorviTorException e)
		{	return e instanceof NKFException ? (NKFException) e : new NKFException(e);
		}

	public INKFRequest createRequest(String aIdentifier) throws NKFException
		{	return new NKFRequestImpl(absolute(aIdentifier));
		}

	public Object issueRequest(INKFRequest aRequest) throws NKFException
		{	return issueRequestForResponse(aRequest).getRepresentation();
		}

	public INKFResponseReadOnly issueRequestForResponse(INKFRequest aRequest) throws NKFException
		{	return new NKFResponseReadOnlyImpl(issue(build(aRequest)));
		}

	private IResponse issue(RequestImpl aRequest) throws NKFException
		{	IResponse r;
		try
			{	r = mKernel.issue(aRequest);
			}
		catch (DorviTorException e)
			{	throw wrap(e);
			}
		IInternalResponseMeta meta = (IInternalResponseMeta) r.getMeta();
		synchronized (this)
			{	mMinDepth = Math.min(mMinDepth, meta.getUnresolvedScope());
			mExpiries.add(meta.getExpiry());
			}
		return r;
		}

	private RequestImpl build(INKFRequest aRequest)
		{	RequestImpl r = ((NKFRequestImpl) aRequest).build(mScope);
		r.mCWU = mCWU;
		return r;
		}

	public INKFAsyncRequestHandle issueAsyncRequest(INKFRequest aRequest) throws NKFException
		{	RequestImpl r = build(aRequest);
		CompletableFuture<IResponse> f = CompletableFuture.supplyAsync(() ->
			{	try
				{	return issue(r);
				}
			catch (NKFException e)
				{	throw new java.util.concurrent.CompletionException(e);
				}
			});
		return new INKFAsyncRequestHandle()
			{	public Object join() throws Exception { return joinForResponse().getRepresentation(); }

			public INKFResponseReadOnly joinForResponse() throws Exception
				{	try
					{	return new NKFResponseReadOnlyImpl(f.get());
					}
				catch (ExecutionException e)
					{	throw (Exception) e.getCause();
					}
				}
			};
		}

	public INKFResponse createResponseFrom(Object aRepresentation)
		{	mResponse = new NKFResponseImpl(aRepresentation);
		return mResponse;
		}

	public INKFResponse createResponseFrom(INKFResponseReadOnly aResponse)
		{	IResponse r = ((NKFResponseReadOnlyImpl) aResponse).getKernelResponse();
		mResponse = new NKFResponseImpl(r.getRepresentation());
		mResponse.getMeta().getUserMetaData().putAll(r.getMeta().getUserMetaData());
		mResponse.getMeta().setExpiry(r.getMeta().getExpiry());
		mResponse.mExpirySet = r.getMeta().getExpiry() != org.dorvitor.request.impl.ExpiryFactory.DEPENDENT;
		return mResponse;
		}

	public void logRaw(int aLevel, String aMessage)
		{	mKernel.getLogger().logRaw(aLevel, mEndpoint, aMessage);
		}

	public void logFormatted(int aLevel, String aKey, Object... aArgs)
		{	mKernel.getLogger().log(aLevel, mEndpoint, aKey, aArgs);
		}

	public String formatMessage(String aKey, Object... aArgs)
		{	return mKernel.getLogger().formatMessage(aKey, aArgs);
		}

	public NKFException createFormattedException(String aId, String aKey, String aLocation, Throwable aCause, Object... aArgs)
		{	return new NKFException(aId, formatMessage(aKey, aArgs), aCause);
		}
	}
