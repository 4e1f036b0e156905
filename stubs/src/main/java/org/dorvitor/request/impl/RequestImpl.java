/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.request.impl;

import org.dorvitor.layer0.urii.SimpleIdentifierImpl;
import org.dorvitor.layer0.util.OrderedCheapMultiStringMap;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.IResponseMeta;
import org.dorvitor.urii.IIdentifier;

/**
 * A kernel request. Once resolved it also holds the arguments its grammar parsed and the scope of
 * the requestor, in which argument identifiers are sourced.
 */
public class RequestImpl implements IRequest, Cloneable
	{
	public IIdentifier mIdentifier;
	public int mVerb = VERB_SOURCE;
	public Class mClass = Object.class;
	public IRequestScopeLevel mScope;
	public Object mPrimary;
	public IResponseMeta mPrimaryMeta;
	public RequestResponseFieldsImpl mHeaders = new RequestResponseFieldsImpl();
	public OrderedCheapMultiStringMap mArguments = new OrderedCheapMultiStringMap();
	public IRequestScopeLevel mRequestorScope;
	/** The working URI of the context that issued the request; the endpoint's context starts with it. */
	public String mCWU;
	/** The element of a configured endpoint that the request resolved to. */
	public String mElementId;

	public RequestImpl(String aIdentifier, int aVerb, Class aClass, IRequestScopeLevel aScope)
		{	mIdentifier = new SimpleIdentifierImpl(aIdentifier);
		mVerb = aVerb;
		mClass = aClass == null ? Object.class : aClass;
		mScope = aScope;
		}

	public IIdentifier getIdentifier() { return mIdentifier; }
	public int getVerb() { return mVerb; }
	public Class getRepresentationClass() { return mClass; }
	public IRequestScopeLevel getRequestScope() { return mScope; }

	public RequestImpl copy()
		{	try
			{	return (RequestImpl) clone();
			}
		catch (CloneNotSupportedException e)
			{	throw new IllegalStateException(e);
			}
		}

	public String toString()
		{	return RequestFactory.verbString(mVerb) + " " + mIdentifier + " as " + mClass.getName();
		}
	}
