/*
 * Boots a Kernel directly, so that two root requests can be in flight at once. One thread runs a
 * Python script that creates a marker file and then sleeps for 60 seconds. The test thread waits
 * for the marker, then issues active:kill with that request's root id and checks that the sleeper
 * ends. Further checks cover an unknown id, a non-numeric id, and a script that kills its own root
 * request through the launcher.
 */
package org.dorvitor.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.dorvitor.container.impl.Kernel;
import org.dorvitor.layer0.nkf.impl.NKFRequestImpl;
import org.dorvitor.scheduler.RootState;
import org.junit.Test;

/** Kill: two root requests at once in one kernel, one killing the other. */
public class KillTest
	{
	/**
	 * Issues the identifier as a root request and returns its representation; a failed request
	 * surfaces as an exception.
	 */
	private static Object issue(Kernel aKernel, String aId) throws Exception
		{	return aKernel.issueRoot(new NKFRequestImpl(aId).build(aKernel.getRootScope())).getRepresentation();
		}

	@Test
	public void killEndsARunningRootRequest() throws Exception
		{	File install = LauncherRun.install();
		Kernel k = new Kernel(install);
		k.boot();
		try
			{	File dir = PythonTest.files("sleep.py", "import time\nfrom java.lang import String\nopen(context.source('arg:marker', String), 'w').close()\ntime.sleep(60)\ncontext.createResponseFrom('woke')\n");
			File marker = new File(dir, "sleeping");
			// A one-element array lets the lambda hand its exception back to the test thread.
			Exception[] failure = new Exception[1];
			// Read before the sleeper starts; the test takes it as the root id the sleeper's
			// request will get.
			long id = RootState.getNextId();
			Thread sleeper = new Thread(() ->
				{	try
					{	issue(k, "active:python+operator@" + new File(dir, "sleep.py").toURI() + "+marker@data:," + marker.getPath());
					}
				catch (Exception e)
					{	failure[0] = e;
					}
				});
			sleeper.start();
			while (!marker.exists()) Thread.sleep(10);
			// kill answers TRUE when it found the root request and ended it.
			assertEquals(Boolean.TRUE, issue(k, "active:kill+root@" + id + "+reason@data:,test"));
			// The 10-second join limit is far shorter than the script's 60-second sleep, so a live
			// sleeper after the join means the kill did not take effect.
			sleeper.join(10000);
			assertFalse(sleeper.isAlive());
			assertNotNull(failure[0]);
			// An id with no running request answers FALSE and logs MSG_NO_KILL with that id.
			assertEquals(Boolean.FALSE, issue(k, "active:kill+root@987654+reason@data:,none"));
			assertTrue(LauncherRun.read(new File(install, "log/kernel.log")).contains("MSG_NO_KILL [987654]"));
			try
				{	issue(k, "active:kill+root@abc+reason@data:,none");
				throw new AssertionError("non-numeric id was accepted");
				}
			catch (Exception e)
				{	assertTrue(Kernel.class.getName(), String.valueOf(k.transrept(e, String.class, k.getRootScope())).contains("java.lang.NumberFormatException"));
				}
			}
		finally
			{	k.shutdown();
			}
		}

	@Test
	public void killEndsOnlyItsOwnRootRequest() throws Exception
		{	File dir = PythonTest.files("self.py", "context.source('active:kill+root@" + RootState.getNextId() + "+reason@data:,done')\n");
		LauncherRun r = LauncherRun.run("active:python+operator@" + new File(dir, "self.py").toURI(), "data:,after");
		// The killed request reports RequestKilled with the given reason. The next identifier
		// still runs and prints "after".
		assertTrue(r.mErr, r.mErr.contains("<id>RequestKilled</id><message>done</message>"));
		assertEquals("after\n", r.mOut);
		}
	}
