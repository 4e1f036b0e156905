/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.nkf;

import org.dorvitor.container.IKernel;
import org.dorvitor.request.IRequest;

/** The kernel side of a request context. */
public interface INKFKernelContext
	{	IKernel getKernel();
	IRequest getThisKernelRequest();
	org.dorvitor.request.IRequestScopeLevel getRequestScope();
	}
