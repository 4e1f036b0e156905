/*
 * Tests the control panel's tool pages two ways: in process, by booting a Kernel on a fresh
 * install and issuing root requests, and through LauncherRun. issue turns name=value strings into
 * an HDS tree, stores it in the kernel's mHttpParams and issues the request. Because that field is
 * overwritten on every call, each request sees only its own parameters. text turns a response into
 * a String, hash pulls the numeric view id the cache page links for an identifier, and config
 * submits a full set of configuration fields with overrides.
 */
package org.dorvitor.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.dorvitor.container.impl.Kernel;
import org.dorvitor.layer0.nkf.impl.NKFRequestImpl;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.request.IResponse;
import org.junit.Test;

/** The control-panel tools through the launcher and the kernel it boots. */
public class ToolsTest
	{
	/**
	 * Baseline values, one per configuration field, that config submits on every call;
	 * dorvitor.instance.identifier=changed is what 263 finds written back.
	 */
	private static final String[] FIELDS = {"dorvitor.scheduler.threadcount=8", "dorvitor.scheduler.thread.timeout=1000", "dorvitor.scheduler.maxstackdepth=100",
			"dorvitor.exception.javastack=5", "dorvitor.poll=100", "dorvitor.statistics.period=1000", "dorvitor.statistics.window=10", "se.concurrentcache.maxsize=500",
			"se.resolutioncache.size=50", "dorvitor.init.runlevel=5", "dorvitor.instance.identifier=changed", "se.concurrentcache.cull%=30"};

	private static IResponse issue(Kernel aKernel, String aId, String... aParams) throws Exception
		{	HDSBuilder b = new HDSBuilder();
		// Each parameter is split at its first '=', so values may contain '='; a parameter with no
		// '=' throws ArrayIndexOutOfBoundsException.
		for (String p : aParams) b.addNode(p.split("=", 2)[0], p.split("=", 2)[1]);
		aKernel.mHttpParams = b.getRoot();
		return aKernel.issueRoot(new NKFRequestImpl(aId).build(aKernel.getRootScope()));
		}

	/**
	 * String.valueOf turns a null transreption result into the text "null" instead of throwing.
	 */
	private static String text(Kernel aKernel, String aId, String... aParams) throws Exception
		{	return String.valueOf(aKernel.transrept(issue(aKernel, aId, aParams).getRepresentation(), String.class, aKernel.getRootScope()));
		}

	/**
	 * Captures the possibly negative integer in the ?view= link whose text is aId; aId goes into
	 * the regex unquoted, so its dots match any character, and on no match the whole page comes
	 * back.
	 */
	private static String hash(String aPage, String aId)
		{	return aPage.replaceAll("(?s).*<a href=\"\\?view=(-?\\d+)\">" + aId + "</a>.*", "$1");
		}

	@Test
	public void cacheViewListsFiltersViewsAndClears() throws Exception
		{	Kernel k = new Kernel(LauncherRun.install());
		k.boot();
		try
			{	File f = PythonTest.files("c.txt", "cached");
			String file = new File(f, "c.txt").toURI().toString();
			// Sourcing the file and the module list puts both in the cache, so the cache page
			// lists them.
			issue(k, file);
			issue(k, "active:moduleList");
			String page = text(k, "res:/tools/cache");
			assertTrue(page, page.contains(">" + file + "</a>"));
			// The filter on c.txt with max 5 must keep the file and drop the module list entry.
			String filtered = text(k, "res:/tools/cache", "match=c.txt", "max=5", "sortby=hitsRev");
			assertTrue(filtered.contains(file) && !filtered.contains(">active:moduleList</a>"));
			// Viewing by hash gives the cached representation; the module list's representation
			// cannot become a String, so its view reports that instead.
			assertEquals("cached", text(k, "res:/tools/cache", "view=" + hash(page, file)));
			assertTrue(text(k, "res:/tools/cache", "view=" + hash(page, "active:moduleList")).startsWith("Transreption not possible"));
			try
				{	issue(k, "res:/tools/cache", "view=1");
				throw new AssertionError("unknown hash was served");
				}
			catch (Exception e)
				{	assertTrue(String.valueOf(k.transrept(e, String.class, k.getRootScope())).contains("<message>resource not found</message>"));
				}
			// A clear with an empty match must drop the file from the listing that follows.
			assertFalse(text(k, "res:/tools/cache", "clear=yes", "match=", "max=5", "sortby=cost").contains(file));
			}
		finally
			{	k.shutdown();
			}
		}

	@Test
	public void explorerShowsTitleMetaAndRewrittenHrd() throws Exception
		{	File dir = PythonTest.files("doc.txt", "#MEDIAWIKI\nsee [[Foo]] and [[urn:org:dorvitor:ext:system:kill]]\n");
		Files.write(new File(dir, "module.xml").toPath(), ("<module><id>urn:try:docs</id><version>1.0.0</version><name>Docs</name><hrd>"
				+ new File(dir, "doc.txt").toURI() + "</hrd><space/></module>").getBytes());
		File install = LauncherRun.install();
		File list = new File(install, "etc/modules.xml");
		Files.write(list.toPath(), LauncherRun.read(list).replace("</modules>", "<module runlevel=\"3\">" + dir.toURI() + "</module></modules>").getBytes());
		// Removes all whitespace, not just the whitespace between tags as at 228, so the hash
		// patterns can match without spaces.
		String doc = LauncherRun.runIn(install, "active:moduleListDoc").mOut.replaceAll("\\s", "");
		String space = doc.replaceAll("(?s).*<space><hash>(\\w\\w/\\w)</hash><id>urn:try:docs</id>.*", "$1");
		String system = doc.replaceAll("(?s).*<space><hash>(\\w\\w/\\w)</hash><id>urn:org:dorvitor:ext:system</id>.*", "$1");
		// Three pages in one run: the explorer root, the docs space by its hash, and the kill
		// endpoint under the system space's hash.
		LauncherRun r = LauncherRun.runIn(install, "res:/tools/explore/", "res:/tools/explore/" + space, "res:/tools/explore/" + system + "/urn:org:dorvitor:ext:system:kill");
		String out = r.mOut.replaceAll(">\\s+<", "><");
		assertTrue(out, out.startsWith("<html><body><h1>Space explorer</h1>"));
		assertTrue(out, out.contains("<h1>Docs</h1>"));
		// The plain link becomes relative, ./Foo, while the endpoint id link goes to
		// /tools/explore2/ followed by the system space hash and the id.
		assertTrue(out, out.contains("see <a href=\"./Foo\" title=\"Foo\">Foo</a> and <a href=\"/tools/explore2/" + system + "/urn:org:dorvitor:ext:system:kill\""));
		assertTrue(out, out.contains("<h1>KillAccessor</h1>"));
		}

	@Test
	public void redirectsAndTheirFailures() throws Exception
		{	LauncherRun r = LauncherRun.run("active:spaceExplorerRedirect+space@urn:org:dorvitor:ext:system+version@1.0.0", "active:endpointExplorerRedirect+id@urn:org:dorvitor:ext:system:kill");
		// Both redirects print one "Redirect:" line each, the endpoint one carrying the space hash
		// and then the endpoint id.
		assertTrue(r.mOut, r.mOut.matches("Redirect: /tools/explore/\\w\\w\nRedirect: /tools/explore/\\w\\w/\\w/urn:org:dorvitor:ext:system:kill\n"));
		assertTrue(LauncherRun.run("active:spaceExplorerRedirect+space@urn:none+version@1").mErr.contains("<message>No module found for urn:none 1</message>"));
		assertTrue(LauncherRun.run("active:endpointExplorerRedirect+id@none").mErr.contains("<message>No endpoint found for none</message>"));
		}

	private static LauncherRun config(File aInstall, String... aMore) throws Exception
		{	java.util.Map<String, String> fields = new java.util.LinkedHashMap<>();
		for (String f : FIELDS) fields.put(f.split("=")[0], f);
		for (String f : aMore) fields.put(f.split("=")[0], f);
		java.util.List<String> args = new java.util.ArrayList<>();
		// Each field goes as a --param name=value pair, and the target identifier comes last.
		for (String f : fields.values()) { args.add("--param"); args.add(f); }
		args.add("res:/tools/config");
		return LauncherRun.runIn(aInstall, args.toArray(new String[0]));
		}

	@Test
	public void configurationValidatesBeforeRewriting() throws Exception
		{	File install = LauncherRun.install();
		File props = new File(install, "etc/kernel.properties");
		// Snapshot taken before three invalid submissions; 261 requires the properties file to be
		// unchanged after all three.
		String before = LauncherRun.read(props);
		assertTrue(config(install, "se.concurrentcache.headroomMb=-1").mOut.contains("se.concurrentcache.headroomMb should be between"));
		assertTrue(config(install, "se.concurrentcache.headroomMb=400", "dorvitor.poll=-5").mOut.contains("dorvitor.poll must be a positive integer"));
		assertTrue(config(install, "se.concurrentcache.headroomMb=400", "dorvitor.instance.identifier=a\nb").mOut.contains("must be a single line"));
		assertEquals(before, LauncherRun.read(props));
		// With every field valid, the page shows no error class and the file is rewritten with the
		// FIELDS values.
		assertFalse(config(install, "se.concurrentcache.headroomMb=400").mOut.contains("class=\"error\""));
		assertTrue(LauncherRun.read(props).contains("dorvitor.instance.identifier=changed"));
		}

	@Test
	public void contextResourceServesInsideTheSpace() throws Exception
		{	File dir = PythonTest.files("p.png", "png bytes");
		Kernel k = new Kernel(LauncherRun.install());
		k.boot();
		try
			{	String doc = text(k, "active:moduleListDoc").replaceAll("\\s", "");
			String space = doc.replaceAll("(?s).*<space><hash>(\\w\\w/\\w)</hash><id>urn:org:dorvitor:ext:system</id>.*", "$1");
			// The context path is the space hash followed by the resource's file URI, so the
			// resource is resolved inside that space.
			IResponse r = issue(k, "res:/tools/context/" + space + "/" + new File(dir, "p.png").toURI());
			assertEquals("image/png", r.getMeta().getMimeType());
			// The response carries a one-day cache expiry, 86400 seconds, as user metadata
			// alongside the image/png type.
			assertEquals("86400", r.getMeta().getUserMetaData().getValue("HTTP_CACHE_EXPIRES_DELTA_SECONDS"));
			assertEquals("png bytes", String.valueOf(r.getRepresentation()));
			}
		finally
			{	k.shutdown();
			}
		// A hash that names no space gives Unknown Space; this run uses the launcher, after the
		// kernel above has shut down.
		assertTrue(LauncherRun.run("res:/tools/context/@@/A/file:/x.png").mErr.contains("<message>Unknown Space</message>"));
		}

	@Test
	public void classTraceAndSystemInfo() throws Exception
		{	String trace = LauncherRun.run("--param", "space=urn:org:dorvitor:ext:system", "--param", "class=org.dorvitor.ext.system.accessor.KillAccessor", "res:/tools/classtrace").mOut;
		assertTrue(trace, trace.contains("org/dorvitor/ext/system/accessor/KillAccessor.class</p>"));
		assertTrue(trace, trace.contains("<p>Space class loader: Space(urn:org:dorvitor:ext:system)</p>"));
		// Without space and class parameters the class loader line is empty.
		assertTrue(LauncherRun.run("res:/tools/classtrace").mOut.contains("<p>Class loader: </p>"));
		String info = LauncherRun.run("res:/tools/healthcheck").mOut;

		// Only the first 400 characters go into the failure message; the match needs the uptime
		// line and the instance identifier row ahead of java.version.
		assertTrue(info.substring(0, 400), info.matches("(?s).*<p>Up for \\d+ ms;.*<td>dorvitor.instance.identifier</td><td>dorvitor-host</td>.*<td>java.version</td>.*"));
		}
	}
