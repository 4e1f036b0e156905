/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.nkf.impl;

import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.impl.MetaImpl;
import org.dorvitor.request.impl.RequestImpl;
import org.dorvitor.request.impl.ResponseImpl;

/** The request an endpoint handles, over the resolved kernel request. */
public class NKFRequestReadOnlyImpl implements INKFRequestReadOnly
	{
	private final RequestImpl mRequest;

	public NKFRequestReadOnlyImpl(IRequest aRequest) { mRequest = (RequestImpl) aRequest; }

	public RequestImpl getKernelRequest() { return mRequest; }
	public String getIdentifier() { return mRequest.getIdentifier().toString(); }
	public int getVerb() { return mRequest.getVerb(); }
	public Class getRepresentationClass() { return mRequest.getRepresentationClass(); }
	public Object getPrimary() { return mRequest.mPrimary; }
	public IRequestResponseFields getHeaders() { return mRequest.mHeaders; }
	public boolean argumentExists(String aName) { return mRequest.mArguments.get(aName) != null; }
	public String getArgumentValue(String aName) { Object v = mRequest.mArguments.get(aName); return v == null ? null : v.toString(); }
	public int getArgumentCount() { return mRequest.mArguments.size(); }
	public String getArgumentName(int aIndex) { return mRequest.mArguments.getKey(aIndex); }
	public String getArgumentValue(int aIndex) { return String.valueOf(mRequest.mArguments.getValue(aIndex)); }

	public INKFResponseReadOnly getPrimaryAsResponse()
		{	if (mRequest.mPrimary == null) return null;
		return new NKFResponseReadOnlyImpl(new ResponseImpl(mRequest, mRequest.mPrimary, mRequest.mPrimaryMeta == null ? new MetaImpl() : mRequest.mPrimaryMeta));
		}
	}
