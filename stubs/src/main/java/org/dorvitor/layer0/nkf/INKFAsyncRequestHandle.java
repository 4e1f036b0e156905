/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.nkf;

/** A request running on another thread. */
public interface INKFAsyncRequestHandle
	{	Object join() throws Exception;
	INKFResponseReadOnly joinForResponse() throws Exception;
	}
