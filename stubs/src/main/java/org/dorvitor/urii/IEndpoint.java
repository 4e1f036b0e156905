/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.urii;

import org.dorvitor.layer0.nkf.INKFRequestContext;

/** An endpoint that the kernel can invoke. */
public interface IEndpoint
	{	void onRequest(INKFRequestContext aContext) throws Exception;
	}
