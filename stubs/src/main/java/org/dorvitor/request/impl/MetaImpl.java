/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.request.impl;

import org.dorvitor.request.IExpiry;
import org.dorvitor.scheduler.IInternalResponseMeta;

/** Response metadata: mime type, expiry, user metadata (headers), cost and scope depths. */
public class MetaImpl implements IInternalResponseMeta
	{
	private IExpiry mExpiry = ExpiryFactory.NEVER;
	private RequestResponseFieldsImpl mUser = new RequestResponseFieldsImpl();
	private long mCost;
	private int mResolvedScope, mUnresolvedScope;

	public MetaImpl()
		{
		}

	public MetaImpl(IExpiry aExpiry)
		{	mExpiry = aExpiry;
		}

	public MetaImpl(IExpiry aExpiry, RequestResponseFieldsImpl aUser)
		{	mExpiry = aExpiry;
		mUser = aUser;
		}

	public MetaImpl(MetaImpl aOther)
		{	mExpiry = aOther.mExpiry;
		mUser = new RequestResponseFieldsImpl(aOther.mUser);
		mCost = aOther.mCost;
		mResolvedScope = aOther.mResolvedScope;
		mUnresolvedScope = aOther.mUnresolvedScope;
		}

	public String getMimeType() { return (String) mUser.getValue("mime"); }
	public void setMimeType(String aMime) { mUser.put("mime", aMime); }
	public IExpiry getExpiry() { return mExpiry; }
	public void setExpiry(IExpiry aExpiry) { mExpiry = aExpiry; }
	public RequestResponseFieldsImpl getUserMetaData() { return mUser; }
	public long getTotalCost() { return mCost; }
	public void setCost(long aCost) { mCost = aCost; }
	public int getResolvedScope() { return mResolvedScope; }
	public int getUnresolvedScope() { return mUnresolvedScope; }

	public void setScopes(int aResolved, int aUnresolved)
		{	mResolvedScope = aResolved;
		mUnresolvedScope = aUnresolved;
		}
	}
