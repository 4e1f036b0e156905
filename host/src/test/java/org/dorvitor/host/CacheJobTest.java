/*
 * Issues several identifiers in one launcher run so they share one kernel and its caches. The
 * cache's state is then read by issuing its dorvitor:/cache identifier last.
 */
package org.dorvitor.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The caches as the kernel uses them, through the launcher. */
public class CacheJobTest
	{
	/**
	 * A temp file with fixed text gives a file: URI whose representation can be cached.
	 */
	private static String file() throws Exception
		{	File f = File.createTempFile("cached", ".txt");
		Files.write(f.toPath(), "cached text".getBytes());
		return f.toURI().toString();
		}

	@Test
	public void concurrentCacheServesRepeatAndSkipsExpired() throws Exception
		{	String f = file();
		// The file and uptime are each requested twice before the cache state is dumped.
		LauncherRun r = LauncherRun.run(f, f, "dorvitor:/uptime", "dorvitor:/uptime", "dorvitor:/cache/representation");
		assertEquals(r.mErr, 0, r.mExit);
		String state = r.mOut.substring(r.mOut.indexOf("<cache>"));
		assertTrue(state, state.contains("<id>" + f + "</id>"));
		// Two requests for the file give one hit: the first fills the entry and the second is
		// served from it.
		assertTrue(state, state.replaceAll("\\s", "").contains("<id>" + f + "</id><hash>") && state.replaceAll("\\s", "").matches("(?s).*" + f + "</id>.*?<hits>1</hits>.*"));
		// Uptime was requested twice, yet it must not be in the cache.
		assertFalse(state, state.contains("dorvitor:/uptime"));
		}

	@Test
	public void softScopeCacheListsResolvedAndUnresolvedScopes() throws Exception
		{	File install = LauncherRun.install("dorvitor.cache.representation=com.teldafen.dorvitor.cache.se.representation.SoftScopeCache");
		String f = file();
		LauncherRun r = LauncherRun.runIn(install, f, f, "dorvitor:/cache/representation");
		String dump = r.mOut.substring(r.mOut.indexOf("<softscopecache>"));
		String item = dump.substring(dump.indexOf("<id>" + f));
		assertTrue(item, item.startsWith("<id>" + f + "</id><tostring>cached text</tostring>"));
		assertTrue(item, item.contains("<hit>2</hit>"));
		// Two scope entries for the file are listed: one marked resolved, holding both spaces, and
		// one holding only the host space.
		assertTrue(item, item.contains("<scopes><scope resolved='true'><space>Space(urn:dorvitor:kernel)</space><space>Space(urn:dorvitor:host)</space></scope><scope><space>Space(urn:dorvitor:host)</space></scope></scopes>"));
		}

	@Test
	public void resolutionCacheResolvesRepeat() throws Exception
		{	LauncherRun r = LauncherRun.run("dorvitor:/uptime", "dorvitor:/uptime", "dorvitor:/cache/resolution");
		String dump = r.mOut.substring(r.mOut.indexOf("<cache>"));
		// Repeating dorvitor:/uptime resolves the second request from the resolution cache, giving
		// one hit.
		assertTrue(dump, dump.contains("<hits>1</hits>"));
		assertTrue(dump, dump.contains("<item><id>dorvitor:/uptime</id>"));
		}
	}
