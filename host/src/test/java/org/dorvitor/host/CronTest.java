/*
 * Checks that crontab jobs fire while the launcher is busy with another request. The test writes a
 * crontab of three jobs into a fresh install. It then runs a Python script that sleeps 3.5
 * seconds, so the every-second schedule can fire several times. Finally it reads kernel.log and
 * the file that the tick job appends to.
 */
package org.dorvitor.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The cron part: crontab entries issued on schedule while the launcher runs. */
public class CronTest
	{
	/**
	 * Builds one crontab job whose six-field cron expression fires every second. It issues the
	 * given identifier in the Python space at version 1.0.0.
	 */
	private static String job(String aName, String aIdentifier)
		{	return "<job><name>" + aName + "</name><cron>* * * * * ?</cron><request><identifier>" + aIdentifier + "</identifier></request>"
				+ "<space>urn:org:dorvitor:lang:python</space><version>1.0.0</version></job>";
		}

	@Test
	public void crontabRequestsRunOnScheduleAndFailuresAreLogged() throws Exception
		{	File dir = Files.createTempDirectory("cron").toFile();
		File ticks = new File(dir, "ticks.txt");
		// Each run of tick.py appends one "tick" line to ticks.txt, and its response gets expiry
		// 0.
		Files.write(new File(dir, "tick.py").toPath(), ("f = open(r'" + ticks.getPath() + "', 'a')\nf.write('tick\\n')\nf.close()\ncontext.createResponseFrom('ok').setExpiry(0)\n").getBytes());
		Files.write(new File(dir, "sleep.py").toPath(), "import time\ntime.sleep(3.5)\ncontext.createResponseFrom('slept')\n".getBytes());
		File install = LauncherRun.install();
		Files.write(new File(install, "etc/crontab.xml").toPath(), ("<crontab>" + job("broken", "file:/no/such/file")
				+ job("tick", "active:python+operator@" + new File(dir, "tick.py").toURI())
				+ job("nospace", "data:,x").replace("urn:org:dorvitor:lang:python", "urn:no:such:space") + "</crontab>").getBytes());
		// sleep.py keeps this launcher run open for 3.5 seconds, and the cron jobs fire during
		// that window.
		assertEquals("slept\n", LauncherRun.runIn(install, "active:python+operator@" + new File(dir, "sleep.py").toURI()).mOut);
		String log = LauncherRun.read(new File(install, "log/kernel.log"));
		assertTrue(log, log.contains("MSG_CRON_REQUEST [tick, urn:org:dorvitor:lang:python]"));
		assertTrue(log, log.contains("MSG_CRON_FAILED [broken, file:/no/such/file]"));
		assertTrue(log, log.contains("MSG_CRON_FAILED [nospace, urn:no:such:space]"));
		// At least two ticks must land inside the 3.5-second window.
		assertTrue(LauncherRun.read(ticks).split("\n").length >= 2);
		}
	}
