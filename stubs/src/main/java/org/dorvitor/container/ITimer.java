/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.container;

/** The kernel's clock. */
public interface ITimer
	{	long getApproximateTime();
	}
