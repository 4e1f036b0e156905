/*
 * Runs Clojure scripts, HRL documents and math expressions end to end. Each test writes its inputs
 * into a temporary folder with PythonTest.files or Files.write, runs the launcher in-process
 * through LauncherRun, and checks what was printed to out or err. Scripts and documents are
 * reached through active identifiers whose operator argument is a file: URI built by uri.
 */
package org.dorvitor.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The Clojure, HRL and math parts through the launcher. */
public class ClojureHrlMathTest
	{
	/**
	 * Gives the file: URI of a named file in a folder, in the form used as an operator argument.
	 */
	private static String uri(File aDir, String aName) { return new File(aDir, aName).toURI().toString(); }

	@Test
	public void clojureScriptsRunTheirOwnMain() throws Exception
		{	File dir = PythonTest.files("a.clj", "(defn main [context] (.createResponseFrom context (str \"A \" (+ 1 2))))",
				"b.clj", "(defn main [context] (.createResponseFrom context \"B\"))", "none.clj", "(def x 1)");
		// Two identifiers in one run print one line each, in order; a.clj evaluates (+ 1 2), so
		// its line reads "A 3".
		LauncherRun r = LauncherRun.run("active:clojure+operator@" + uri(dir, "a.clj"), "active:clojure+operator@" + uri(dir, "b.clj"));
		assertEquals("A 3\nB\n", r.mOut);
		// none.clj only defines x, so the run fails and the error names the missing main; the
		// quotes print as &apos; because the error text is XML.
		assertTrue(LauncherRun.run("active:clojure+operator@" + uri(dir, "none.clj")).mErr.contains("Clojure script must contain a &apos;main&apos; def"));
		// A META request on the script reports the Clojure runtime class.
		assertTrue(LauncherRun.run("--verb", "META", "active:clojure+operator@" + uri(dir, "a.clj")).mOut.contains("<class>org.dorvitor.lang.clojure.ClojureRuntime</class>"));
		}

	@Test
	public void hrlIssuesRequestsAndReplacesThem() throws Exception
		{	File dir = PythonTest.files("t.txt", "plain");
		// inner.xml is itself an HRL document holding one request, so fetching it shows how nested
		// requests are treated.
		String inner = "<inner><request><identifier>" + uri(dir, "t.txt") + "</identifier></request></inner>";
		String hds = "<representation>org.dorvitor.layer0.representation.IHDSNode</representation>";
		java.nio.file.Files.write(new File(dir, "inner.xml").toPath(), inner.getBytes());
		// Four cases. A plain or async request is replaced by the fetched text inside HRL-RESULT.
		// b fetches inner.xml as IHDSNode, and its inner request is replaced too. c's terminate
		// attribute leaves inner.xml's content unprocessed. d's forResponse yields the response
		// object, which prints by class name.
		String doc = "<doc><a><request async=\"true\"><identifier>" + uri(dir, "t.txt") + "</identifier></request></a>"
				+ "<b><request><identifier>" + uri(dir, "inner.xml") + "</identifier>" + hds + "</request></b>"
				+ "<c><request terminate=\"true\"><identifier>" + uri(dir, "inner.xml") + "</identifier>" + hds + "</request></c>"
				+ "<d><request forResponse=\"true\"><identifier>" + uri(dir, "t.txt") + "</identifier></request></d></doc>";
		java.nio.file.Files.write(new File(dir, "doc.xml").toPath(), doc.getBytes());
		// Whitespace between tags is removed so the expected markup can be compared as one string.
		String out = LauncherRun.run("active:hrl+operator@" + uri(dir, "doc.xml")).mOut.replaceAll(">\\s+<", "><");
		// The check uses startsWith because d's element continues past the response class name.
		assertTrue(out, out.startsWith("<doc><a><HRL-RESULT>plain</HRL-RESULT></a><b><inner><HRL-RESULT>plain</HRL-RESULT></inner></b><c>" + inner + "</c><d><HRL-RESULT>org.dorvitor.layer0.nkf.impl.NKFResponseReadOnlyImpl"));
		}

	@Test
	public void hrlFailureAbortsUnlessTolerant() throws Exception
		{	File dir = PythonTest.files("doc.xml", "<doc><x>kept</x><d><request><identifier>file:/no/such/file</identifier></request></d></doc>");
		// Without tolerant, the one failed request aborts the whole document, and the error names
		// the missing resource.
		assertTrue(LauncherRun.run("active:hrl+operator@" + uri(dir, "doc.xml")).mErr.contains("<id>Resource not found</id>"));
		// With tolerant set, the failure becomes an HRL-ERROR element naming the exception class,
		// and the sibling x element is kept unchanged.
		String out = LauncherRun.run("active:hrl+operator@" + uri(dir, "doc.xml") + "+tolerant@data:,yes").mOut.replaceAll(">\\s+<", "><");
		assertTrue(out, out.startsWith("<doc><x>kept</x><d><HRL-ERROR>org.dorvitor.layer0.nkf.NKFException</HRL-ERROR></d></doc>"));
		}

	@Test
	public void mathCompilesAndFlagsRandom() throws Exception
		{	LauncherRun r = LauncherRun.run("--as", "org.dorvitor.lang.math.CompiledCalcExpression", "data:,x*Rand[3]", "data:,x%2B2");
		// Only the expression that calls Rand is flagged random=true. Number literals print as
		// doubles, such as 3.0.
		assertEquals("CompiledCalcExpression[Times(x, Rand(3.0)), random=true]\nCompiledCalcExpression[Plus(x, 2.0), random=false]\n", r.mOut);
		assertTrue(LauncherRun.run("--as", "org.dorvitor.lang.math.CompiledCalcExpression", "data:,1%2B*").mErr.contains("Syntax error in line: 1"));
		}
	}
