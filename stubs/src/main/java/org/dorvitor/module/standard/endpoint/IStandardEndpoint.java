/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.ISpace;

/** An endpoint built on the standard base classes. */
public interface IStandardEndpoint extends IEndpoint
	{	/** Spaces this endpoint hosts inside itself. */
	ISpace[] getSpaces(INKFRequestContext aContext) throws Exception;
	}
