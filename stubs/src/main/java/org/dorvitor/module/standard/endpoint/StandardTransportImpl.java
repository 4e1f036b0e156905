/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;

/** An endpoint that the kernel starts at commissioning and that issues root requests of its own. */
public abstract class StandardTransportImpl extends StandardEndpointImpl
	{
	private INKFRequestContext mContext;

	public void commission(INKFRequestContext aContext, boolean aUp) throws Exception
		{	mContext = aContext;
		super.commission(aContext, aUp);
		}

	protected INKFRequestContext getTransportContext()
		{	return mContext;
		}
	}
