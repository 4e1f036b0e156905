/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.nkf.impl;

import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.request.IResponse;

/** A response received from a sub-request. */
public class NKFResponseReadOnlyImpl implements INKFResponseReadOnly
	{
	private final IResponse mResponse;

	public NKFResponseReadOnlyImpl(IResponse aResponse) { mResponse = aResponse; }
	public IResponse getKernelResponse() { return mResponse; }
	public Object getRepresentation() { return mResponse.getRepresentation(); }
	public String getMimeType() { return mResponse.getMeta().getMimeType(); }
	public Object getHeaderValue(String aName) { return mResponse.getMeta().getUserMetaData().getValue(aName); }
	}
