/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.scheduler;

import java.util.concurrent.atomic.AtomicLong;

/** Numbers root requests. */
public class RootState
	{
	private static final AtomicLong sNext = new AtomicLong();

	/** The number of root requests issued so far, which is also the id the next one gets. */
	public static long getNextId()
		{	return sNext.get();
		}

	static long takeId()
		{	return sNext.getAndIncrement();
		}
	}
