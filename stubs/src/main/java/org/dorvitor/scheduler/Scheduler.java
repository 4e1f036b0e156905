/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.scheduler;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/** Knows the running root requests by id and can interrupt one. */
public class Scheduler
	{
	private final Map<Long, Thread> mRunning = new ConcurrentHashMap<>();
	private final Map<Long, String> mKilled = new ConcurrentHashMap<>();

	/** Runs a root request on the calling thread under the next root id. */
	public <T> T runRoot(Callable<T> aWork) throws Exception
		{	long id = RootState.takeId();
		mRunning.put(id, Thread.currentThread());
		try
			{	T result = aWork.call();
			String reason = mKilled.get(id);
			if (reason != null) throw new RequestFrameException("RequestKilled", reason, null);
			return result;
			}
		finally
			{	synchronized (this)
				{	mRunning.remove(id);
				// a kill ends this root request only: the thread goes on to the next one
				if (mKilled.remove(id) != null) Thread.interrupted();
				}
			}
		}

	public synchronized boolean kill(long aId, String aReason)
		{	Thread t = mRunning.get(aId);
		if (t == null) return false;
		mKilled.put(aId, aReason == null ? "killed" : aReason);
		t.interrupt();
		return true;
		}
	}
