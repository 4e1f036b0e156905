/*
 * Boots a full install through the launcher. It checks the config output and the init and
 * commission lines in the kernel log. It also checks the exit code and the frames of serialized
 * failures.
 */
package org.dorvitor.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Boot through the system part, and failures serialized by its ExceptionSerializer. */
public class BootTest
	{
	@Test
	public void configAndInitLogged() throws Exception
		{	File install = LauncherRun.install();
		// runIn keeps the install folder, so its log can be read after the run.
		LauncherRun r = LauncherRun.runIn(install, "dorvitor:/config");
		assertEquals(0, r.mExit);
		assertTrue(r.mOut.contains("<name>dorvitor.init.modules</name>"));
		String log = LauncherRun.read(new File(install, "log/kernel.log"));
		assertTrue(log.contains("MSG_INIT_STARTED"));
		assertTrue(log.contains("MSG_INIT_COMPLETED"));
		assertTrue(log.contains("MSG_MODULE_COMMISSIONED [urn:org:dorvitor:ext:system, 1]"));
		}

	@Test
	public void unresolvedRequestFails() throws Exception
		{	LauncherRun r = LauncherRun.run("active:nothingHere");
		assertEquals(1, r.mExit);
		// An identifier nothing resolves gives exit code 1 and a nested ex document starting with
		// the resolution exception.
		assertTrue(r.mErr, r.mErr.startsWith("<ex><ex><id>RequestResolutionException</id>"));
		}

	@Test
	public void failedSubrequestHasAFrame() throws Exception
		{	LauncherRun r = LauncherRun.run("active:grammarRuntime+grammar@file:/no/such/grammar.xml");
		assertEquals(1, r.mExit);
		assertTrue(r.mErr, r.mErr.contains("<endpoint>org.dorvitor.ext.system.accessor.GrammarRuntimeEndpoint"));
		assertTrue(r.mErr, r.mErr.contains("<endpoint>org.dorvitor.container.impl.KernelResources"));
		assertTrue(r.mErr, r.mErr.contains("<id>Resource not found</id><message>file:/no/such/grammar.xml</message>"));
		}
	}
