/*
 * Runs the system module's accessors through LauncherRun on fresh installs and matches the printed
 * XML or text against expected fragments. The install helper adds a documented module at run level
 * 3, and flat removes whitespace between tags so regexes can match across lines. Several tests
 * read a hash out of one module list document and pass it back as an argument to later requests.
 * Others edit the install's files (module list, kernel log, log levels) between runs, so a second
 * run sees the changed state.
 */
package org.dorvitor.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The system parts' jobs (system, accessor) through the launcher. */
public class SystemJobsTest
	{
	/**
	 * A grammar with the fixed prefix active:x/ and one group a of one or more digits: identifier
	 * active:x/42 parses to a=42, parts a=7 construct active:x/7, and a=z fails the digit regex.
	 */
	private static final String GRAMMAR = "<grammar>active:x/<group name=\"a\"><regex>[0-9]+</regex></group></grammar>";

	/** An install whose module list also has a try module at run level 3 with an hrd document. */
	private static File installWithTryModule(String... aProps) throws Exception
		{	File install = LauncherRun.install(aProps);
		// The module sits in its own directory under the install, beside etc, so it is removed
		// along with the install.
		File mod = new File(install, "trymodule");
		mod.mkdirs();
		Files.write(new File(mod, "doc.txt").toPath(), "Try documentation".getBytes());
		// The hrd element holds doc.txt's file URI, so the hrd job answers that file's text, and
		// the space declares one NCODEPrototype endpoint.
		Files.write(new File(mod, "module.xml").toPath(), ("<module><id>urn:try:hrd</id><version>1.0.0</version><name>Try</name>"
				+ "<hrd>" + new File(mod, "doc.txt").toURI() + "</hrd><space><endpoint><prototype>NCODEPrototype</prototype></endpoint></space></module>").getBytes());
		File list = new File(install, "etc/modules.xml");
		// Registers the module by replacing the list's closing tag, so the list must contain that
		// tag; the entry's run level 3 is what runLevelLimitsAndItsChangeReapplies depends on.
		Files.write(list.toPath(), LauncherRun.read(list).replace("</modules>", "<module runlevel=\"3\">trymodule/</module></modules>").getBytes());
		return install;
		}

	/**
	 * Only whitespace between a closing and an opening angle bracket goes, e.g. "<a>\n  <b>"
	 * becomes "<a><b>"; text inside elements keeps its spaces.
	 */
	private static String flat(String aXml)
		{	return aXml.replaceAll(">\\s+<", "><");
		}

	@Test
	public void moduleListDescribesModulesSpacesAndElements() throws Exception
		{	String doc = flat(LauncherRun.run("active:moduleListDoc").mOut + LauncherRun.run("--verb", "META", "urn:org:dorvitor:ext:system:kill").mOut);
		// Module hashes are two word characters, while the space hashes at 39 take the form two
		// characters, slash, one character.
		assertTrue(doc, doc.matches("(?s).*<module><hash>\\w\\w</hash><runlevel>1</runlevel><source>file:[^<]*/system/</source><version>1.0.0</version><name>System</name>.*"));
		assertTrue(doc, doc.matches("(?s).*<space><hash>\\w\\w/\\w</hash><id>urn:org:dorvitor:ext:system</id><version>1.0.0</version><public>true</public>.*"));
		assertTrue(doc, doc.contains("<meta><id>urn:org:dorvitor:ext:system:kill</id><name>KillAccessor</name>"));
		}

	@Test
	public void spaceAggregatorAnswersPerSpace() throws Exception
		{	String doc = flat(LauncherRun.run("active:spaceAggregate+uri@active:moduleListDoc").mOut);
		assertTrue(doc, doc.contains("<space><id>urn:org:dorvitor:ext:system</id><version>1.0.0</version><modules>"));
		assertTrue(doc, doc.contains("<space><id>urn:dorvitor:standin</id><version>1.0.0</version></space>"));
		}

	@Test
	public void hrdOfModuleSpace() throws Exception
		{	File install = installWithTryModule();
		String doc = flat(LauncherRun.runIn(install, "active:moduleListDoc").mOut);
		// The try module's record must end with its public space hash and an empty problem
		// element, which means it loaded without error.
		assertTrue(doc, doc.matches("(?s).*<id>urn:try:hrd</id><spaces>.*</spaces><publicSpaceHash>\\w\\w/\\w</publicSpaceHash><problem/></module>.*"));
		// replaceAll with a pattern spanning the whole document keeps only the captured hash; if
		// the pattern does not match, the whole document comes back instead.
		String hash = doc.replaceAll("(?s).*<space><hash>(\\w\\w/\\w)</hash><id>urn:try:hrd</id>.*", "$1");
		String system = doc.replaceAll("(?s).*<space><hash>(\\w\\w/\\w)</hash><id>urn:org:dorvitor:ext:system</id>.*", "$1");
		// Three requests in one run: the try space, the system space and an unknown hash.
		LauncherRun r = LauncherRun.runIn(install, "active:hrd+hash@" + hash, "active:hrd+hash@" + system, "active:hrd+hash@nosuch");
		// Stdout must hold the try documentation and then two newlines, one after each answered
		// request, with the system space adding no text; the unknown hash adds nothing to stdout
		// and the exit code stays 0.
		assertEquals(r.mErr, "Try documentation\n\n", r.mOut);
		assertEquals(0, r.mExit);
		}

	@Test
	public void grammarRuntimeParsesConstructsAndReportsErrors() throws Exception
		{	assertTrue(flat(LauncherRun.run("--arg", "grammar=" + GRAMMAR, "--arg", "identifier=active:x/42", "active:grammarRuntime").mOut)
				.contains("<results><matches>true</matches><parts><part><name>a</name><value>42</value></part></parts></results>"));
		assertTrue(flat(LauncherRun.run("--arg", "grammar=" + GRAMMAR, "--arg", "parts=<parts><a>7</a></parts>", "active:grammarRuntime").mOut)
				.contains("<constructed>active:x/7</constructed>"));
		assertTrue(flat(LauncherRun.run("--arg", "grammar=" + GRAMMAR, "--arg", "parts=<parts><a>z</a></parts>", "active:grammarRuntime").mOut)
				.contains("<construct-error>"));
		// A grammar with an unknown element yields an errors document whose loc is the element's
		// path.
		assertTrue(flat(LauncherRun.run("--arg", "grammar=<grammar><bogus/></grammar>", "--arg", "identifier=x", "active:grammarRuntime").mOut)
				.contains("<errors><error><loc>/grammar/bogus</loc><msg>unexpected element bogus</msg></error></errors>"));
		}

	@Test
	public void logViewerPagesFromTheEnd() throws Exception
		{	File install = LauncherRun.install();
		// A first run boots the install so that the kernel log has content before the viewer reads
		// it.
		LauncherRun.runIn(install, "dorvitor:/uptime");
		// Offset 0 with count 1 must give the first page, offset 500 runs past the start and
		// yields only atStart, and an unknown log name fails on stderr.
		LauncherRun r = LauncherRun.runIn(install, "active:viewLog+log@kernel+offset@0+count@1", "active:viewLog+log@kernel+offset@500+count@1", "active:viewLog+log@none+offset@0+count@1");
		assertTrue(r.mOut, r.mOut.startsWith("<log>INFO "));
		assertTrue(r.mOut, r.mOut.contains("<log><atStart/></log>"));
		assertTrue(r.mErr, r.mErr.contains("<message>log not found</message>"));
		// a log of exactly one page: the boot's own lines counted, the rest written before it
		install = LauncherRun.install();
		// Turning kernel info logging off cuts down what the boot writes, so that few enough lines
		// are counted in 87.
		Files.write(new File(install, "etc/logLevels.xml").toPath(), "<logs><log><id>kernel</id><info>false</info></log></logs>".getBytes());
		LauncherRun.runIn(install, "dorvitor:/uptime");
		File log = new File(install, "log/kernel.log");
		// boot is the number of lines the first boot wrote; the loop then overwrites the log with
		// lines boot through 9.
		int boot = LauncherRun.read(log).split("\n").length;
		StringBuilder lines = new StringBuilder();
		for (int i = boot; i < 10; i++) lines.append("line ").append(i).append('\n');
		Files.write(log.toPath(), lines.toString().getBytes());
		String page = LauncherRun.runIn(install, "active:viewLog+log@kernel+offset@0+count@1").mOut;
		assertTrue(page, page.startsWith("<log>line " + boot + "\n") && page.contains("<atStart/></log>"));
		}

	@Test
	public void logLevelsSinkAppliesAndPersists() throws Exception
		{	File install = LauncherRun.install();
		File levels = File.createTempFile("levels", ".xml");
		// Copies the repository's own etc/logLevels.xml with debug turned on into a temp file,
		// which becomes the primary of the SINK.
		Files.write(levels.toPath(), LauncherRun.read(new File("etc/logLevels.xml")).replace("<debug>false</debug>", "<debug>true</debug>").getBytes());
		assertEquals(0, LauncherRun.runIn(install, "--verb", "SINK", "--primary", levels.getPath(), "active:logLevels").mExit);
		// The sink must persist to the install's file and also change what a later SOURCE of
		// active:logLevels answers.
		assertTrue(LauncherRun.read(new File(install, "etc/logLevels.xml")).contains("<debug>true</debug>"));
		assertTrue(flat(LauncherRun.runIn(install, "active:logLevels").mOut).contains("<debug>true</debug>"));
		}

	@Test
	public void moduleHashesProbePastCollisions() throws Exception
		{	java.lang.reflect.Method hashString = org.dorvitor.ext.system.accessor.ModuleListAccessor.class.getDeclaredMethod("hashString", int.class, int.class);
		hashString.setAccessible(true);
		org.dorvitor.ext.system.accessor.ModuleListAccessor accessor = new org.dorvitor.ext.system.accessor.ModuleListAccessor();
		File base = java.nio.file.Files.createTempDirectory("probe").toFile();
		java.util.Map<String, File> seen = new java.util.HashMap<>();
		File[] pair = null;
		// Tries directories m0, m1, and so on until two hash alike; such a pair must exist, since
		// a two-character hash has a finite range.
		for (int i = 0; pair == null; i++)
			{	File dir = new File(base, "m" + i);
			// The hash input is scatterHash of the directory URI string's hashCode, with width 2,
			// as the accessor is expected to compute it.
			String hash = (String) hashString.invoke(accessor, org.dorvitor.layer0.util.Utils.scatterHash(dir.toURI().toString().hashCode()), 2);
			// The first repeat ends the loop, with the earlier directory first in pair.
			if (seen.containsKey(hash)) pair = new File[] {seen.get(hash), dir};
			seen.put(hash, dir);
			}
		File install = LauncherRun.install();
		StringBuilder list = new StringBuilder();
		for (File dir : pair)
			{	dir.mkdirs();
			// Each module gets a minimal descriptor with an id taken from its directory name and
			// an empty space.
			Files.write(new File(dir, "module.xml").toPath(), ("<module><id>urn:try:" + dir.getName() + "</id><version>1.0.0</version><space/></module>").getBytes());
			list.append("<module>").append(dir.toURI()).append("</module>");
			}
		File modules = new File(install, "etc/modules.xml");
		Files.write(modules.toPath(), LauncherRun.read(modules).replace("</modules>", list + "</modules>").getBytes());
		String doc = flat(LauncherRun.runIn(install, "active:moduleListDoc").mOut);
		// Finds each module's hash by its source URI; a length of 2 at 131 shows that the pattern
		// matched, since a failed match returns the whole document.
		String first = doc.replaceAll("(?s).*<module><hash>(\\w\\w)</hash><runlevel>5</runlevel><source>" + pair[0].toURI() + "</source>.*", "$1");
		String second = doc.replaceAll("(?s).*<module><hash>(\\w\\w)</hash><runlevel>5</runlevel><source>" + pair[1].toURI() + "</source>.*", "$1");
		assertEquals(2, first.length());
		assertEquals(2, second.length());
		// Colliding modules must still get distinct hashes, so the accessor has to probe past the
		// collision.
		assertFalse(first.equals(second));
		}

	@Test
	public void runLevelLimitsAndItsChangeReapplies() throws Exception
		{	File install = installWithTryModule("dorvitor.init.runlevel=2");
		assertFalse(LauncherRun.runIn(install, "active:moduleListDoc").mOut.contains("urn:try:hrd"));
		File five = File.createTempFile("level", ".txt");
		Files.write(five.toPath(), "5".getBytes());
		// Sinking 5 to the config resource raises the level at runtime; the log must show the
		// earlier limit warning and the module commissioned at level 3, and the list must then
		// include it.
		LauncherRun.runIn(install, "--verb", "SINK", "--primary", five.getPath(), "dorvitor:/config/dorvitor.init.runlevel");
		String log = LauncherRun.read(new File(install, "log/kernel.log"));
		assertTrue(log, log.contains("WARN_INIT_LEVEL_LIMITED [3, 2"));
		assertTrue(log, log.contains("MSG_MODULE_COMMISSIONED [urn:try:hrd, 3]"));
		assertTrue(LauncherRun.runIn(install, "active:moduleListDoc").mOut.contains("urn:try:hrd"));
		}
	}
