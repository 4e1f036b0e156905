/*
 * Runs DPML scripts through the launcher. Each script is a list of named requests, mostly to
 * active:python running ECHO. Tests check the script's printed answer, the errors, and in one case
 * the requests logged at finest level in kernel.log. A helper writes each script as script.xml
 * into the scripts folder and issues it.
 */
package org.dorvitor.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The DPML parts (dpml, dpml-space) through the launcher. */
public class DpmlTest
	{
	/** echo.py answers each argument a and b as value (identifier), and the primary. */
	private static final String ECHO = "from java.lang import String\nparts = []\nfor n in ['a', 'b']:\n"
			+ "    if context.getThisRequest().argumentExists(n):\n"
			+ "        parts.append(n + '=' + context.source('arg:' + n, String) + ' (' + context.getThisRequest().getArgumentValue(n) + ')')\n"
			+ "if context.getThisRequest().getPrimary() is not None:\n    parts.append('primary=' + context.sourcePrimary(String))\n"
			+ "context.createResponseFrom(', '.join(parts))\n";

	/**
	 * Builds a named request that runs echo.py through active:python. The extra argument elements
	 * come after operator.
	 */
	private static String request(String aName, File aDir, String aArguments)
		{	return "<request name=\"" + aName + "\"><identifier>active:python</identifier><argument name=\"operator\">" + new File(aDir, "echo.py").toURI() + "</argument>" + aArguments + "</request>";
		}

	/**
	 * Overwrites any earlier script.xml in aDir, so each call in a test replaces the previous
	 * script.
	 */
	private static LauncherRun run(File aInstall, File aDir, String aScript) throws Exception
		{	Files.write(new File(aDir, "script.xml").toPath(), ("<dpml>" + aScript + "</dpml>").getBytes());
		return LauncherRun.runIn(aInstall, "active:dpml+operator@" + new File(aDir, "script.xml").toURI());
		}

	@Test
	public void scriptIssuesRequestsAndAnswersWithResponse() throws Exception
		{	File dir = PythonTest.files("echo.py", ECHO, "t.txt", "file text");
		File install = LauncherRun.install();
		// Finest logging for the kernel makes each issued request appear in kernel.log with its
		// arguments, which the last two checks read.
		Files.write(new File(install, "etc/logLevels.xml").toPath(), "<logs><log><id>kernel</id><finest>true</finest></log></logs>".getBytes());
		// first takes a data: URI and a literal. unreferenced points at a missing file. response
		// takes a by ref to first, plus a file as its primary.
		LauncherRun r = run(install, dir, request("first", dir, "<argument name=\"a\">data:,hello</argument><argument name=\"b\"><literal>literal text</literal></argument>")
				+ "<request name=\"unreferenced\"><identifier>file:/no/such/file</identifier></request>" + request("response", dir, "<argument name=\"a\" ref=\"first\"/><argument name=\"primary\">" + new File(dir, "t.txt").toURI() + "</argument>"));
		// Trace: response's a is first's whole answer, "a=hello (data:,hello), b=literal text
		// (dpml-arg:b)", with identifier dpml:script.xml(first). The run does not fail even though
		// the unreferenced request names a missing file.
		assertEquals(r.mErr, "a=a=hello (data:,hello), b=literal text (dpml-arg:b) (dpml:script.xml(first)), primary=file text\n", r.mOut);
		String log = LauncherRun.read(new File(install, "log/kernel.log"));
		// In the log, the literal b shows as dpml-arg:b rather than as its text.
		assertTrue(log, log.contains("MSG_LOG_REQ [" + new File(dir, "script.xml").toURI() + ", SOURCE, active:python, operator=" + new File(dir, "echo.py").toURI() + ", a=data:,hello, b=dpml-arg:b]"));
		// The by-ref argument is logged as this:first.
		assertTrue(log, log.contains("a=this:first]"));
		}

	@Test
	public void failuresOfSubrequestsAndLazyArguments() throws Exception
		{	File dir = PythonTest.files("echo.py", ECHO, "hds.py", "from org.dorvitor.layer0.representation import IHDSNode\ncontext.createResponseFrom(context.source('arg:a', IHDSNode))\n");
		File install = LauncherRun.install();
		LauncherRun failed = run(install, dir, "<request name=\"response\"><identifier>file:/no/such/file</identifier></request>");
		// When the request named response fails, the run fails with the resource error and its
		// identifier.
		assertTrue(failed.mErr.contains("<id>Resource not found</id><message>file:/no/such/file</message>"));
		LauncherRun lazy = run(install, dir, "<request name=\"response\"><identifier>active:python</identifier><argument name=\"operator\">" + new File(dir, "hds.py").toURI()
				+ "</argument><argument name=\"a\"><literal>not xml</literal></argument></request>");
		// "not xml" cannot become an IHDSNode. The failure is printed on out as nested ex
		// elements, with a TransreptionException first.
		assertTrue(lazy.mOut, lazy.mOut.replaceAll("\\s", "").startsWith("<ex><ex><id>TransreptionException</id>"));
		}
	}
