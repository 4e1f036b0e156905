/*
 * Checks the system statistics monitor in two ways. The first reads the buffer the kernel exposes
 * at dorvitor:/statistics after boot. The second builds a monitor of its own, fills it by calling
 * doPeriodicHouseKeeping directly, and shrinks its window through configurationChanged. window
 * supplies a stub configuration, and times reads the sample timestamps in buffer order.
 */
package org.dorvitor.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.container.impl.Kernel;
import org.dorvitor.ext.system.accessor.SystemStatisticsMonitor;
import org.dorvitor.layer0.representation.IHDSNode;
import org.junit.Test;

/** The statistics monitor started at boot, and its window resize. */
public class StatisticsTest
	{
	/**
	 * Stub configuration: int keys ending in "window" give aWindow and other int keys give 1.
	 * Every long is 3600000, strings are null, and booleans fall back to their defaults.
	 */
	private static IConfiguration window(int aWindow)
		{	return new IConfiguration()
			{	public String getString(String aKey) { return null; }
			public int getInt(String aKey, int aDefault) { return aKey.endsWith("window") ? aWindow : 1; }
			public long getLong(String aKey, long aDefault) { return 3600000; }
			public boolean getBoolean(String aKey, boolean aDefault) { return aDefault; }
			};
		}

	private static List<Object> times(SystemStatisticsMonitor aMonitor)
		{	List<Object> l = new ArrayList<>();
		for (IHDSNode n : aMonitor.getBuffer().getNodes("/memory/stat/time")) l.add(n.getValue());
		return l;
		}

	@Test
	public void bufferIsAKernelResource() throws Exception
		{	LauncherRun r = LauncherRun.run("dorvitor:/statistics");
		// The kernel's buffer holds 60 stat samples and reports 5 minutes in total.
		assertEquals(60, r.mOut.split("<stat>").length - 1);
		assertTrue(r.mOut.contains("<totalDurationMinutes>5</totalDurationMinutes>"));
		}

	@Test
	public void windowResizeKeepsNewestSamples() throws Exception
		{	Kernel k = new Kernel(LauncherRun.install());
		k.boot();
		SystemStatisticsMonitor m = new SystemStatisticsMonitor();
		// Configured before init, so the buffer starts with room for 4 samples.
		m.configurationChanged(window(4));
		m.init(null);
		try
			{	for (int i = 0; i < 6; i++)
				{	m.doPeriodicHouseKeeping();
				Thread.sleep(3);
				}
			List<Object> before = times(m);
			assertEquals(4, before.size());
			m.configurationChanged(window(2));
			// Shrinking to 2 keeps the newest two, which are before's entries at positions 2 and
			// 3.
			assertEquals(before.subList(2, 4), times(m));
			}
		finally
			{	m.shutdown();
			k.shutdown();
			}
		}
	}
