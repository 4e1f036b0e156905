/*
 * Adds a module holding an NCODE instance and a typed endpoint to a fresh install, then drives it
 * through the launcher. It checks that the flows run as DPML and that META and dynamic import
 * answer. It also checks the palette, which groups and describes endpoints and validates typed
 * inputs. The last test runs the ncode examples already in host.
 */
package org.dorvitor.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The ncode part through the launcher, with modules added for the try. */
public class NcodeTest
	{
	/**
	 * Answers the prefix and who arguments, both sourced as String and joined by one space.
	 */
	private static final String GREET = "from java.lang import String\ncontext.createResponseFrom(context.source('arg:prefix', String) + ' ' + context.source('arg:who', String))\n";

	/**
	 * Builds a flow. aId supplies the id, name and description, the grammar is aGrammarId with one
	 * argument who, and aRequests follows as the flow body.
	 */
	private static String flow(String aId, String aGrammarId, String aRequests)
		{	return "<flow><id>" + aId + "</id><name>" + aId + " flow</name><desc>the " + aId + " flow</desc><grammar><active><identifier>" + aGrammarId
				+ "</identifier><argument name=\"who\"/></active></grammar>" + aRequests + "</flow>";
		}

	/**
	 * Builds a named request that runs aScript through active:python. The extra argument elements
	 * come after operator.
	 */
	private static String python(String aName, File aScript, String aArguments)
		{	return "<request name=\"" + aName + "\"><identifier>active:python</identifier><argument name=\"operator\">" + aScript.toURI() + "</argument>" + aArguments + "</request>";
		}

	/** An install with a module holding an ncode instance of three flows and one typed endpoint. */
	private static File install() throws Exception
		{	File dir = PythonTest.files("greet.py", GREET);
		File script = new File(dir, "greet.py");
		// greet passes its grammar argument who into the script with arg="who". greetAgain has the
		// same grammar as greet but requests a missing file. shout chains two requests, with b
		// taking a's whole answer as prefix by ref. The settings declare one dynamic import,
		// urn:a.
		String config = "<cde><flow__A>"
				+ flow("greet", "active:greet", python("hello", script, "<argument name=\"prefix\"><literal>Hello</literal></argument><argument name=\"who\" arg=\"who\"/>"))
				+ flow("greetAgain", "active:greet", "<request name=\"x\"><identifier>file:/no/such/file</identifier></request>")
				+ flow("shout", "active:shout", python("a", script, "<argument name=\"prefix\"><literal>HEY</literal></argument><argument name=\"who\" arg=\"who\"/>")
						+ python("b", script, "<argument name=\"prefix\" ref=\"a\"/><argument name=\"who\"><literal>!</literal></argument>"))
				+ "</flow__A><settings><dynamicImport__A><dynamicImport><id>urn:a</id><version>1.0.0</version></dynamicImport></dynamicImport__A></settings></cde>";
		// The module has two endpoints. The NCODE prototype instance is configured with config.
		// The typed endpoint has one argument per type, plus an untyped fixed, and is served by
		// DummyAccessor with an icon parameter.
		Files.write(new File(dir, "module.xml").toPath(), ("<module><id>urn:try:ncode</id><version>1.0.0</version><space>"
				+ "<endpoint><prototype>NCODEPrototype</prototype><parameter name=\"operator\">ncode:try</parameter>"
				+ "<parameter name=\"dynamicImport\">res:/try/dynamicImport</parameter><parameter name=\"config\">" + config + "</parameter></endpoint>"
				+ "<endpoint><id>typed</id><grammar><active><identifier>active:typed</identifier><argument name=\"x\" type=\"XML\"/><argument name=\"h\" type=\"HDS\"/>"
				+ "<argument name=\"u\" type=\"URI\"/><argument name=\"b\" type=\"BOOLEAN\"/><argument name=\"i\" type=\"INTEGER\"/><argument name=\"f\" type=\"FLOAT\"/>"
				+ "<argument name=\"p\" type=\"POJO\"/><argument name=\"fixed\"/></active></grammar><class>org.dorvitor.lang.ncode.examples.DummyAccessor</class>"
				+ "<parameter name=\"icon\">icon.png</parameter></endpoint></space></module>").getBytes());
		File install = LauncherRun.install();
		File list = new File(install, "etc/modules.xml");
		// Appends the module to the install's module list at runlevel 4.
		Files.write(list.toPath(), LauncherRun.read(list).replace("</modules>", "<module runlevel=\"4\">" + dir.toURI() + "</module></modules>").getBytes());
		return install;
		}

	/**
	 * The groups are listed out of their order values. typed goes in g2 with fixed preset, and
	 * kill goes in g1. The palette endpoint names group none, which PALETTE does not declare.
	 */
	private static final String PALETTE = "<palette><group><id>g2</id><name>Second</name><desc>d2</desc><order>2</order></group>"
			+ "<group><id>g1</id><name>First</name><desc>d1</desc><order>1</order></group>"
			+ "<endpoint><id>typed</id><group>g2</group><order>1</order><arg><name>fixed</name><value>data:,x</value></arg></endpoint>"
			+ "<endpoint><id>urn:org:dorvitor:ext:system:kill</id><group>g1</group><order>1</order></endpoint>"
			+ "<endpoint><id>urn:org:dorvitor:lang:ncode:palette</id><group>none</group><order>1</order></endpoint></palette>";

	@Test
	public void flowsRunAsDpmlAndAnswerMetaAndDynamicImport() throws Exception
		{	File install = install();
		// Each identifier prints its answer in order; res:/try/dynamicImport prints the settings
		// as a config document.
		LauncherRun r = LauncherRun.runIn(install, "active:greet+who@data:,Bob", "active:shout+who@data:,Ann", "res:/try/dynamicImport");
		// Trace: shout's a gives "HEY Ann", then b uses that as prefix with who "!", giving "HEY
		// Ann !". "Hello Bob" shows greet answered, not greetAgain.
		assertEquals(r.mErr, "Hello Bob\nHEY Ann !\n<config><space><uri>urn:a</uri><version>1.0.0</version></space></config>", r.mOut.replaceAll(">\\s+<", "><").trim());
		// from.py counts <problem/> elements in the module list and calls a flow from inside
		// another request.
		File dir = PythonTest.files("from.py", "from java.lang import String\nl = context.source('active:moduleListDoc', String)\ncontext.createResponseFrom(str(l.count('<problem/>')) + ' ' + context.source('active:greet+who@data:,Zed', String))\n");
		assertEquals("0 Hello Zed\n", LauncherRun.runIn(install, "active:python+operator@" + new File(dir, "from.py").toURI()).mOut);
		assertTrue(LauncherRun.runIn(install, "--verb", "META", "shout").mOut.contains("<name>shout flow</name><description>the shout flow</description>"));
		// The \w placeholders stand for path segments whose values this test leaves open.
		assertTrue(LauncherRun.runIn(install, "active:endpointExplorerRedirect+id@greet", "active:endpointExplorerRedirect+id@shout").mOut
				.matches("Redirect: /tools/explore/\\w\\w/\\w/greet\nRedirect: /tools/explore/\\w\\w/\\w/shout\n"));
		}

	@Test
	public void paletteOrdersGroupsAndDescribesItems() throws Exception
		{	File install = install();
		// The palette document is passed as the operand argument with --arg.
		String p = LauncherRun.runIn(install, "--arg", "operand=" + PALETTE, "active:ncodePalette").mOut.replaceAll(">\\s+<", "><");
		// Groups come out sorted by order, g1 before g2, followed by a group with id orphaned that
		// PALETTE does not declare.
		assertTrue(p, p.matches("(?s)<group__A><group><id>g1</id>.*<group><id>g2</id>.*<group><id>orphaned</id>.*"));
		// typed has no name of its own, so the name shown is DummyAccessor; its icon is served
		// under /tools/cr/.
		assertTrue(p, p.contains("<endpoint><id>typed</id><eid>typed</eid><name>DummyAccessor</name><desc/><valid>false</valid><icon>/tools/cr/"));
		assertTrue(p, p.contains("/icon.png</icon><input><arg><name>x</name><t>XML</t></arg>"));
		// Input arguments follow the grammar's order, and the output is a REPRESENTATION of
		// java.lang.Object.
		assertTrue(p, p.contains("<arg><name>p</name><t>POJO</t></arg></input><output><response><t>REPRESENTATION</t><s>java.lang.Object</s></response></output>"));
		// An item that is not in the palette fails with EX_NCODE_RUNTIME naming that item.
		assertTrue(LauncherRun.runIn(install, "--arg", "operand=" + PALETTE, "--arg", "item=nope", "active:ncodePalette").mErr.contains("<id>EX_NCODE_RUNTIME</id><message>MSG_NCODE_PALETTE_NO_ITEM [nope]"));
		}

	@Test
	public void validatorsAcceptAndRefuseByType() throws Exception
		{	String inputs = "<inputs><x>&lt;a/&gt;</x><h>&lt;a/&gt;text</h><u>file:/x</u><b>maybe</b><i>12</i><f>1.5e3</f><p>&lt;literal type='int'&gt;&lt;x/&gt;&lt;/literal&gt;</p></inputs>";
		String v = LauncherRun.runIn(install(), "--arg", "operand=" + PALETTE, "--arg", "item=typed", "--arg", "inputs=" + inputs, "active:ncodePalette").mOut.replaceAll(">\\s+<", "><");
		// h fails because text follows its node, while the XML and URI values pass.
		assertTrue(v, v.contains("<x><valid>true</valid></x><h><valid>false</valid><message>no text expected outside node</message></h><u><valid>true</valid></u>"));
		// "maybe" fails the boolean pattern; 12 passes as INTEGER and 1.5e3 as FLOAT.
		assertTrue(v, v.contains("<b><valid>false</valid><message>Malformed Boolean, must match regex TRUE|true|FALSE|false</message></b><i><valid>true</valid></i><f><valid>true</valid></f>"));
		assertTrue(v, v.contains("<p><valid>false</valid><message>Constructor parameters must be nested literals, Literal must have type attribute</message></p>"));
		}

	@Test
	public void examplesAnswerAsWritten() throws Exception
		{	LauncherRun r = LauncherRun.run("res:/ncode/rest/a/b/c.txt", "res:/ncode/rest/a/b/", "res:/ncode/dummy", "res:/ncode/choice/a");
		assertEquals(0, r.mExit);
		assertEquals("a/b/c.txt\na/b/\n", r.mOut);
		}
	}
