/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.nkf.impl;

import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.request.impl.ExpiryFactory;
import org.dorvitor.request.impl.MetaImpl;

/** The response an endpoint sets; the expiry stays unset (dependent on sub-requests) until set. */
public class NKFResponseImpl implements INKFResponse
	{
	final Object mRepresentation;
	final MetaImpl mMeta = new MetaImpl();
	boolean mExpirySet;

	public NKFResponseImpl(Object aRepresentation) { mRepresentation = aRepresentation; }

	public Object getRepresentation() { return mRepresentation; }
	public MetaImpl getMeta() { return mMeta; }
	public String getMimeType() { return mMeta.getMimeType(); }
	public Object getHeaderValue(String aName) { return mMeta.getUserMetaData().getValue(aName); }
	public boolean isExpirySet() { return mExpirySet; }
	public void setMimeType(String aMime) { mMeta.setMimeType(aMime); }
	public void setHeader(String aName, Object aValue) { mMeta.getUserMetaData().put(aName, aValue); }

	public void setExpiry(org.dorvitor.request.IExpiry aExpiry)
		{	mMeta.setExpiry(aExpiry);
		mExpirySet = true;
		}

	public void setExpiry(int aType)
		{	setExpiry(aType, 0);
		}

	public void setExpiry(int aType, long aTime)
		{	mExpirySet = aType != EXPIRY_DEPENDENT;
		if (aType == EXPIRY_ALWAYS) mMeta.setExpiry(ExpiryFactory.ALWAYS);
		else if (aType == EXPIRY_NEVER) mMeta.setExpiry(ExpiryFactory.NEVER);
		else if (aType == EXPIRY_CONSTANT) mMeta.setExpiry(ExpiryFactory.at(aTime));
		}
	}
