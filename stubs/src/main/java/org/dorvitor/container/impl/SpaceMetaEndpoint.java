/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.container.impl;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/** Answers a META request for the empty identifier in a space with the space's meta. */
class SpaceMetaEndpoint extends StandardAccessorImpl
	{
	private final Space mSpace;

	SpaceMetaEndpoint(Space aSpace) { mSpace = aSpace; }

	public void onMeta(INKFRequestContext aContext)
		{	aContext.createResponseFrom(mSpace.getMeta());
		}
	}
