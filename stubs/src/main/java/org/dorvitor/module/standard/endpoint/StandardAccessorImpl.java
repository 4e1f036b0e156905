/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.module.standard.endpoint;

/** An endpoint that serves resources by verb. */
public abstract class StandardAccessorImpl extends StandardEndpointImpl
	{
	}
