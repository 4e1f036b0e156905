/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.container;

import java.io.IOException;

import org.dorvitor.request.IRequest;
import org.dorvitor.urii.IResolution;

/** The cache of request resolutions: {resolution, depth of the resolving scope level}. */
public interface IResolutionCache
	{	void putResolution(IRequest aUnresolved, int aUnresolvedScope, IResolution aResolution);
	Object[] getResolution(IRequest aUnresolved);
	void clear();
	String dumpXML() throws IOException;
	}
