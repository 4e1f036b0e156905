/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.meta.impl;

import org.dorvitor.layer0.meta.IPhysicalEndpointMeta;
import org.dorvitor.urii.IEndpoint;

/** An endpoint instance described by its class. */
public class PhysicalEndpointMetaImpl implements IPhysicalEndpointMeta
	{
	private final IEndpoint mEndpoint;

	public PhysicalEndpointMetaImpl(IEndpoint aEndpoint) { mEndpoint = aEndpoint; }
	public String getName() { return mEndpoint.getClass().getSimpleName(); }
	public String getDescription() { return mEndpoint.getClass().getName(); }
	}
