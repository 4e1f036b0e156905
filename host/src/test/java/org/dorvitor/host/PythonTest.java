/*
 * Runs Python scripts through the launcher. The tests cover relative sources, Java interop,
 * Jython's codec library, error kinds, a prototype endpoint added as a module, and the PythonPath
 * representation. files writes the scripts into temporary folders that the other test classes in
 * this package reuse. run returns whichever stream holds the result.
 */
package org.dorvitor.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The Python part through the launcher. */
public class PythonTest
	{
	/** Writes the files (name, text, name, text...) into a new folder. */
	static File files(String... aNamesAndTexts) throws Exception
		{	File dir = Files.createTempDirectory("scripts").toFile();
		// Entries are read as pairs, so an odd count runs past the array's end on the last name.
		for (int i = 0; i < aNamesAndTexts.length; i += 2) Files.write(new File(dir, aNamesAndTexts[i]).toPath(), aNamesAndTexts[i + 1].getBytes("UTF-8"));
		return dir;
		}

	/**
	 * Returns out when the launcher exits 0 and err otherwise, so one string can be checked for
	 * success or failure.
	 */
	private static String run(File aDir, String aScript) throws Exception
		{	LauncherRun r = LauncherRun.run("active:python+operator@" + new File(aDir, aScript).toURI());
		return r.mExit == 0 ? r.mOut : r.mErr;
		}

	@Test
	public void scriptRunsWithContextAndRelativeSource() throws Exception
		{	File dir = files("data.txt", "relative text\n", "x.py", "from java.lang import String\nt = context.source('data.txt', String)\ncontext.createResponseFrom('got ' + t.strip())\n");
		assertEquals("got relative text\n", run(dir, "x.py"));
		// A META request on the script reports PythonRuntime as the class.
		assertTrue(LauncherRun.run("--verb", "META", "active:python+operator@" + new File(dir, "x.py").toURI()).mOut.contains("<class>org.dorvitor.lang.python.PythonRuntime</class>"));
		}

	@Test
	public void scriptIteratesJavaCollections() throws Exception
		{	File dir = files("c.py", "from java.util import ArrayList, HashMap\nl = ArrayList()\nl.add('a')\nl.add('b')\nm = HashMap()\nm.put('k', 1)\n"
				+ "context.createResponseFrom(','.join([x for x in l] + [k for k in m.keySet()]))\n");
		assertEquals("a,b,k\n", run(dir, "c.py"));
		}

	/** Jython's own library, on the path a thread without its own system state gets, loads its Java codecs. */
	@Test
	public void scriptEncodesThroughJythonLibrary() throws Exception
		{	File dir = files("e.py", "from org.python.core import Py\nimport sys\nsys.path.extend(Py.defaultSystemState.path)\nimport encodings\n"
				+ "context.createResponseFrom(u'\\u00e9'.encode('utf-8').decode('utf-8'))\n");
		// The é round trip shows the utf-8 codec loaded from Jython's library path.
		assertEquals("\u00e9\n", run(dir, "e.py"));
		}

	@Test
	public void errorsNameTheirKind() throws Exception
		{	File dir = files("bad.py", "x = (\n", "div.py", "x = 1/0\n", "nkf.py", "y = 1\ncontext.source('file:/no/such/thing')\n");
		assertTrue(run(dir, "bad.py").contains("<id>Jython Syntax Error</id>"));
		assertTrue(run(dir, "div.py").contains("<id>Python Runtime Exception</id><message>Traceback"));
		String nkf = run(dir, "nkf.py");
		assertTrue(nkf, nkf.contains("<id>Python Runtime Exception</id><message>on line 2</message>"));
		assertTrue(nkf, nkf.contains("<id>Resource not found</id>"));
		}

	@Test
	public void prototypeInstanceRunsForItsVerbs() throws Exception
		{	File dir = files("proto.py", "context.createResponseFrom('prototype ran for ' + context.getThisRequest().getIdentifier())\n");
		// A PythonPrototype instance bound to grammar try:py that runs proto.py and lists only
		// SOURCE among its verbs.
		Files.write(new File(dir, "module.xml").toPath(), ("<module><id>urn:try:python</id><version>1.0.0</version><space><endpoint><prototype>PythonPrototype</prototype>"
				+ "<grammar>try:py</grammar><parameter name=\"script\">" + new File(dir, "proto.py").toURI() + "</parameter><parameter name=\"verbs\">SOURCE</parameter></endpoint></space></module>").getBytes());
		File install = LauncherRun.install();
		File list = new File(install, "etc/modules.xml");
		// Adds the module to the install's module list at runlevel 3.
		Files.write(list.toPath(), LauncherRun.read(list).replace("</modules>", "<module runlevel=\"3\">" + dir.toURI() + "</module></modules>").getBytes());
		assertEquals("prototype ran for try:py\n", LauncherRun.runIn(install, "try:py").mOut);
		assertTrue(LauncherRun.runIn(install, "--verb", "META", "try:py").mOut.contains("<class>org.dorvitor.lang.python.PythonPrototype</class>"));
		// SINK is not among the listed verbs, so the request does not resolve.
		assertTrue(LauncherRun.runIn(install, "--verb", "SINK", "try:py").mErr.contains("Request Resolution Failure: SINK try:py"));
		}

	@Test
	public void pythonPathListsDefaultsFirstAndResolvesInOrder() throws Exception
		{	File lib = files("lib.py", "x = 1\n");
		// path.txt mixes comment lines starting with # and //, a folder that does not exist, and
		// lib's folder.
		File dir = files("path.txt", "# bases\nfile:/no/such/dir/\n// comment\n" + lib.toURI() + "\n",
				"use.py", "from org.dorvitor.lang.python import PythonPath\np = context.source('path.txt', PythonPath)\ncontext.createResponseFrom(p.resolvePath('lib.py', context))\n");
		// The printed PythonPath starts with an empty entry and res:/, then lists the two bases in
		// file order and drops the comment lines.
		assertEquals("\nres:/\nfile:/no/such/dir/\n" + lib.toURI() + "\n\n", LauncherRun.run("--as", "org.dorvitor.lang.python.PythonPath", new File(dir, "path.txt").toURI().toString()).mOut);
		// resolvePath passes over the missing folder and returns lib.py's URI in the second base.
		assertEquals(new File(lib, "lib.py").toURI() + "\n", run(dir, "use.py"));
		}
	}
