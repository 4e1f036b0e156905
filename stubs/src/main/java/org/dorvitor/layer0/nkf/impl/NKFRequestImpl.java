/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.nkf.impl;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.layer0.meta.impl.IdentifierGrammarImpl;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.urii.ValueSpace;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.IResponseMeta;
import org.dorvitor.request.impl.MetaImpl;
import org.dorvitor.request.impl.RequestImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.ISpace;

/**
 * A request being built. Arguments are appended to the identifier as +NAME@VALUE; values passed
 * by value go into a value space pushed on the request's scope under a unique identifier.
 */
public class NKFRequestImpl implements INKFRequest
	{
	private final String mBase;
	private final StringBuilder mArgs = new StringBuilder();
	private final RequestImpl mRequest;
	private IRequestScopeLevel mScope;
	private final List<Object[]> mInjected = new ArrayList<>();
	private ValueSpace mValues;

	public NKFRequestImpl(String aIdentifier)
		{	mBase = aIdentifier;
		mRequest = new RequestImpl(aIdentifier, 1, Object.class, null);
		}

	public String getIdentifier() { return mBase + mArgs; }
	public void setVerb(int aVerb) { mRequest.mVerb = aVerb; }
	public void setRepresentationClass(Class aClass) { mRequest.mClass = aClass == null ? Object.class : aClass; }
	public void setHeader(String aName, Object aValue) { mRequest.mHeaders.put(aName, aValue); }
	public void setHeader(String aName, Object aValue, boolean aSticky) { setHeader(aName, aValue); }
	public void setRequestScope(IRequestScopeLevel aScope) { mScope = aScope; }
	public void injectRequestScope(ISpace aSpace) { mInjected.add(new Object[] {aSpace, false}); }
	public void injectDurableRequestScope(ISpace aSpace) { mInjected.add(new Object[] {aSpace, true}); }
	public void addPrimaryArgument(Object aPrimary) { mRequest.mPrimary = aPrimary; }

	public void addPrimaryArgumentFromResponse(INKFResponseReadOnly aResponse)
		{	mRequest.mPrimary = aResponse.getRepresentation();
		mRequest.mPrimaryMeta = ((NKFResponseReadOnlyImpl) aResponse).getKernelResponse().getMeta();
		}

	public void addArgument(String aName, String aIdentifier)
		{	mArgs.append('+').append(aName).append('@').append(IdentifierGrammarImpl.encode(aIdentifier));
		}

	/** Same as addArgument: the value is an absolute identifier. */
	public void addArgumentAsAbsolute(String aName, String aIdentifier)
		{	addArgument(aName, aIdentifier);
		}

	public void addArgumentByValue(String aName, Object aValue)
		{	addValue(aName, aValue, new MetaImpl());
		}

	public void addArgumentFromResponse(String aName, INKFResponseReadOnly aResponse)
		{	addValue(aName, aResponse.getRepresentation(), aResponse instanceof NKFResponseImpl ? ((NKFResponseImpl) aResponse).getMeta() : ((NKFResponseReadOnlyImpl) aResponse).getKernelResponse().getMeta());
		}

	private void addValue(String aName, Object aValue, IResponseMeta aMeta)
		{	if (mValues == null) mValues = new ValueSpace(4);
		String id = "pbv:" + aName + ":" + ValueSpace.nextId();
		mValues.put(id, aValue, aMeta);
		addArgument(aName, id);
		}

	/** The kernel request, scoped on the given scope unless one was set, with injected spaces and values on top. */
	public RequestImpl build(IRequestScopeLevel aDefaultScope)
		{	RequestImpl r = mRequest.copy();
		r.mIdentifier = new org.dorvitor.layer0.urii.SimpleIdentifierImpl(getIdentifier());
		IRequestScopeLevel scope = mScope != null ? mScope : aDefaultScope;
		for (Object[] i : mInjected)
			{	scope = (Boolean) i[1] ? RequestScopeLevelImpl.createDurableScopeLevel((ISpace) i[0], scope) : RequestScopeLevelImpl.createNonDurableScopeLevel((ISpace) i[0], scope);
			}
		if (mValues != null) scope = RequestScopeLevelImpl.createNonDurableScopeLevel(mValues, scope);
		r.mScope = scope;
		return r;
		}
	}
