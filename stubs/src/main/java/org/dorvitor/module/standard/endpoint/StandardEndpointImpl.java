/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.module.standard.endpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.meta.IIdentifierGrammar;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.impl.RequestResponseFieldsImpl;
import org.dorvitor.urii.ISpace;

/**
 * Base of the endpoint classes: routes a request by verb to onSource, onSink, onExists, onDelete,
 * onNew, onMeta or onTransrept, and keeps what the declare calls say in its meta.
 */
public abstract class StandardEndpointImpl implements IStandardEndpoint
	{
	private String mName, mDescription;
	private int mDeclaredVerbs;
	private boolean mThreadSafe;
	protected final List<Class> mFrom = new ArrayList<>(), mTo = new ArrayList<>();
	protected final List<org.dorvitor.layer0.meta.IEndpointArgumentMeta> mArguments = new ArrayList<>();
	private IKernel mKernel;
	private ISpace mSpace;
	private IIdentifierGrammar mGrammar;
	private Map<String, Object> mParams;
	private String mId;

	/** Called by the kernel when the endpoint is commissioned in its space. */
	public void bind(IKernel aKernel, ISpace aSpace, String aId, IIdentifierGrammar aGrammar, Map<String, Object> aParams)
		{	mKernel = aKernel;
		mSpace = aSpace;
		mId = aId;
		mGrammar = aGrammar;
		mParams = aParams;
		}

	protected void declareThreadSafe() { mThreadSafe = true; }
	protected void declareName(String aName) { mName = aName; }
	protected void declareDescription(String aDescription) { mDescription = aDescription; }
	protected void declareSupportedVerbs(int aVerbs) { mDeclaredVerbs = aVerbs; }
	protected void declareSourceRepresentation(Class aClass) { mTo.add(aClass); }
	protected void declareVerboseUnhandledExceptions(boolean aVerbose) { }
	protected void declareArgument(org.dorvitor.layer0.meta.IEndpointArgumentMeta aArgument) { mArguments.add(aArgument); }
	protected void declareTolerantParameters() { }

	/** Called when the endpoint is commissioned in its space, before postCommission. */
	public void onCommissionEndpoint(IKernel aKernel, ISpace aSpace) throws Exception { }

	public IKernel getKernel() { return mKernel; }
	public ISpace getSpace() { return mSpace; }
	public ISpace getStandardSpace() { return mSpace; }
	public Object getParameter(String aName) { return mParams == null ? null : mParams.get(aName); }
	public ISpace[] getSpaces(INKFRequestContext aContext) throws Exception { return new ISpace[0]; }

	/** The declared verbs, else those whose handler the class overrides (all for onRequest); META always. */
	public int getSupportedVerbs()
		{	int verbs = mDeclaredVerbs;
		if (verbs == 0)
			{	String[] names = {"onSource", "onSink", "onExists", "onDelete", "onNew", "onTransrept"};
			int[] bits = {1, 2, 4, 8, 16, 32};
			for (int i = 0; i < names.length; i++)
				{	try
					{	Class c = getClass().getMethod(names[i], INKFRequestContext.class).getDeclaringClass();
					if (c != StandardEndpointImpl.class && c != StandardTransreptorImpl.class) verbs |= bits[i];
					}
				catch (NoSuchMethodException e)
					{	// cannot happen: the base declares each handler
					}
				}
			if (overrides("onRequest")) verbs |= 1 | 2 | 4 | 8 | 16;
			}
		return verbs | IRequest.VERB_META;
		}

	private boolean overrides(String aName)
		{	try
			{	return getClass().getMethod(aName, INKFRequestContext.class).getDeclaringClass() != StandardEndpointImpl.class;
			}
		catch (NoSuchMethodException e)
			{	return false;
			}
		}

	public void onRequest(INKFRequestContext aContext) throws Exception
		{	switch (aContext.getThisRequest().getVerb())
			{	case IRequest.VERB_SOURCE: onSource(aContext); break;
			case IRequest.VERB_SINK: onSink(aContext); break;
			case IRequest.VERB_EXISTS: onExists(aContext); break;
			case IRequest.VERB_DELETE: onDelete(aContext); break;
			case IRequest.VERB_NEW: onNew(aContext); break;
			case IRequest.VERB_TRANSREPT: onTransrept(aContext); break;
			case IRequest.VERB_META: onMeta(aContext); break;
			default: throw new NKFException("Verb not supported", aContext.getThisRequest().getIdentifier());
			}
		}

	public void onSource(INKFRequestContext aContext) throws Exception { unsupported(aContext); }
	public void onSink(INKFRequestContext aContext) throws Exception { unsupported(aContext); }
	public void onExists(INKFRequestContext aContext) throws Exception { unsupported(aContext); }
	public void onDelete(INKFRequestContext aContext) throws Exception { unsupported(aContext); }
	public void onNew(INKFRequestContext aContext) throws Exception { unsupported(aContext); }
	public void onTransrept(INKFRequestContext aContext) throws Exception { unsupported(aContext); }

	public void onMeta(INKFRequestContext aContext) throws Exception
		{	aContext.createResponseFrom(getMeta());
		}

	private void unsupported(INKFRequestContext aContext) throws NKFException
		{	throw new NKFException("Verb not supported", aContext.getThisRequest().getIdentifier());
		}

	protected void postCommission(INKFRequestContext aContext) throws Exception { }
	protected void preDecommission(INKFRequestContext aContext) throws Exception { }

	/** Runs the commissioning hooks for the kernel. */
	public void commission(INKFRequestContext aContext, boolean aUp) throws Exception
		{	if (aUp) postCommission(aContext);
		else preDecommission(aContext);
		}

	public IRequestResponseFields getState()
		{	RequestResponseFieldsImpl state = new RequestResponseFieldsImpl();
		state.put("threadSafe", mThreadSafe);
		return state;
		}

	/** This endpoint's meta; it follows the declare calls. */
	protected final IEndpointMeta mMeta = new IEndpointMeta()
			{	public String getName() { return mName != null ? mName : StandardEndpointImpl.this.getClass().getSimpleName(); }
			public String getDescription() { return mDescription; }
			public IIdentifierGrammar getIdentifierGrammar() { return mGrammar; }
			public int getVerbs() { return getSupportedVerbs(); }
			public org.dorvitor.urii.IIdentifier getIcon() { return getParameter("icon") == null ? null : new org.dorvitor.layer0.urii.SimpleIdentifierImpl(getParameter("icon").toString()); }
			public org.dorvitor.layer0.meta.IEndpointArgumentMeta[] getArguments()
				{	List<org.dorvitor.layer0.meta.IEndpointArgumentMeta> l = new ArrayList<>(mArguments);
				if (mGrammar instanceof org.dorvitor.layer0.meta.impl.IdentifierGrammarImpl) l.addAll(java.util.Arrays.asList(((org.dorvitor.layer0.meta.impl.IdentifierGrammarImpl) mGrammar).getArguments()));
				return l.toArray(new org.dorvitor.layer0.meta.IEndpointArgumentMeta[0]);
				}
			public Class[] getResponseClasses() { return mTo.toArray(new Class[0]); }
			public String toString()
				{	return "<meta><id>" + mId + "</id><name>" + getName() + "</name><description>" + (mDescription == null ? "" : mDescription)
						+ "</description><class>" + StandardEndpointImpl.this.getClass().getName() + "</class><verbs>" + getVerbs() + "</verbs></meta>";
				}
			};

	public IEndpointMeta getMeta()
		{	return mMeta;
		}

	public String toString()
		{	return getClass().getName() + "[" + mId + "]";
		}
	}
