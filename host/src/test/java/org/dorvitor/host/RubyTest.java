/*
 * Runs Ruby scripts through the launcher and through a booted Kernel. The tests cover script
 * output, raise, and require along a path file. They also cover a prototype endpoint added as a
 * module, and whether the runtime's container is reused. Modules are added by editing a fresh
 * install's module list, and direct kernel requests go through issue.
 */
package org.dorvitor.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.dorvitor.container.impl.Kernel;
import org.dorvitor.layer0.nkf.impl.NKFRequestImpl;
import org.junit.Test;

/** The Ruby parts (ruby, ruby-util) through the launcher. */
public class RubyTest
	{
	/**
	 * Gives the file: URI of a named file in a folder.
	 */
	private static String uri(File aDir, String aName) { return new File(aDir, aName).toURI().toString(); }

	@Test
	public void scriptRunsAndRaiseFails() throws Exception
		{	File dir = PythonTest.files("x.rb", "$context.createResponseFrom('ruby ' + (1+2).to_s)\n", "raise.rb", "raise 'ruby failed here'\n");
		assertEquals("ruby 3\n", LauncherRun.run("active:ruby+operator@" + uri(dir, "x.rb")).mOut);
		// A raise becomes an error whose id is active:ruby and whose message is the raised text.
		assertTrue(LauncherRun.run("active:ruby+operator@" + uri(dir, "raise.rb")).mErr.contains("<id>active:ruby</id><message>ruby failed here</message>"));
		}

	@Test
	public void requireSearchesTheRubyPath() throws Exception
		{	File lib = PythonTest.files("helper.rb", "def helper_text\n  'helped'\nend\n");
		// path.txt lists a folder that does not exist, then lib's folder.
		File dir = PythonTest.files("req.rb", "require 'helper'\n$context.createResponseFrom(helper_text)\n", "missing.rb", "require 'nosuchlib'\n",
				"path.txt", "# bases\nfile:/no/such/dir/\n" + lib.toURI() + "\n");
		// With the path argument given, require 'helper' finds helper.rb in the second base.
		assertEquals("helped\n", LauncherRun.run("active:ruby+operator@" + uri(dir, "req.rb") + "+path@" + uri(dir, "path.txt")).mOut);
		// A library found in no base is reported with .rb added to its name.
		assertTrue(LauncherRun.run("active:ruby+operator@" + uri(dir, "missing.rb") + "+path@" + uri(dir, "path.txt")).mErr.contains("Unable to locate nosuchlib.rb"));
		File install = LauncherRun.install();
		// Without a path argument, the require fails with an error that names helper, and
		// kernel.log records MSG_PATH_NOT_SET.
		assertTrue(LauncherRun.runIn(install, "active:ruby+operator@" + uri(dir, "req.rb")).mErr.contains("helper"));
		assertTrue(LauncherRun.read(new File(install, "log/kernel.log")).contains("RubyRuntime MSG_PATH_NOT_SET"));
		}

	@Test
	public void prototypeRunsScriptForItsVerbsAndAnswersMeta() throws Exception
		{	File dir = PythonTest.files("proto.rb", "if $context.getThisRequest().getVerb() == 1 then $context.createResponseFrom('ruby prototype') end\n");
		Files.write(new File(dir, "module.xml").toPath(), ("<module><id>urn:try:ruby</id><version>1.0.0</version><space><endpoint><prototype>RubyPrototype</prototype>"
				+ "<grammar>try:rb</grammar><parameter name=\"script\">" + uri(dir, "proto.rb") + "</parameter><parameter name=\"verbs\">SOURCE,META</parameter></endpoint></space></module>").getBytes());
		File install = LauncherRun.install();
		File list = new File(install, "etc/modules.xml");
		Files.write(list.toPath(), LauncherRun.read(list).replace("</modules>", "<module runlevel=\"3\">" + dir.toURI() + "</module></modules>").getBytes());
		assertEquals("ruby prototype\n", LauncherRun.runIn(install, "try:rb").mOut);
		// META reports RubyRuntimePrototype as the endpoint class.
		assertTrue(LauncherRun.runIn(install, "--verb", "META", "try:rb").mOut.contains("<class>org.dorvitor.lang.ruby.endpoint.RubyRuntimePrototype</class>"));
		}

	@Test
	public void containerIsReusedUntilASpaceChanges() throws Exception
		{	File dir = PythonTest.files("count.rb", "$count = ($count || 0) + 1\n$context.createResponseFrom($count.to_s).setExpiry(0)\n", "module.xml", "<module><id>urn:try:late</id><version>1.0.0</version><space/></module>");
		// Boot stops at runlevel 2, so the runlevel-3 module below is not loaded yet.
		File install = LauncherRun.install("dorvitor.init.runlevel=2");
		File list = new File(install, "etc/modules.xml");
		Files.write(list.toPath(), LauncherRun.read(list).replace("</modules>", "<module runlevel=\"3\">" + dir.toURI() + "</module></modules>").getBytes());
		Kernel k = new Kernel(install);
		k.boot();
		try
			{	String count = "active:ruby+operator@" + uri(dir, "count.rb");
			assertEquals("1", issue(k, count));
			// The second run sees $count from the first, which shows the same container was
			// reused.
			assertEquals("2", issue(k, count));
			// Raising the runlevel to 5 loads the late module, and the count starting again at 1
			// shows a new container.
			k.getConfigurationImpl().set("dorvitor.init.runlevel", "5");
			assertEquals("1", issue(k, count));
			}
		finally
			{	k.shutdown();
			}
		}

	/**
	 * Issues the identifier as a root request and returns its representation.
	 */
	private static Object issue(Kernel aKernel, String aId) throws Exception
		{	return aKernel.issueRoot(new NKFRequestImpl(aId).build(aKernel.getRootScope())).getRepresentation();
		}
	}
