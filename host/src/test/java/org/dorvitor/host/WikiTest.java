/*
 * Drives the wiki parser and template engines through the launcher. Text goes in either inline as
 * data: URIs, with characters such as '=' and newline percent-encoded, or as files written by
 * PythonTest.files. engine returns stdout when the exit code is 0 and stderr otherwise, so
 * rendered output and error messages can be asserted the same way.
 */
package org.dorvitor.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The wiki part through the launcher. */
public class WikiTest
	{
	private static String engine(String aMode, String aSyntax, String aText) throws Exception
		{	LauncherRun r = LauncherRun.run("active:wikiParserEngine/" + aMode + "/" + aSyntax + "+operand@data:," + aText);
		return r.mExit == 0 ? r.mOut : r.mErr;
		}

	@Test
	public void engineRendersEachSyntaxAndMode() throws Exception
		{	assertEquals("<div><p>Some <strong>bold</strong></p></div>\n", engine("XHTML", "TEXTILE", "Some *bold*"));
		assertTrue(engine("DOCBOOK", "MEDIAWIKI", "%3D%3D Media %3D%3D").contains("<section><title>Media</title>"));
		assertEquals("<div><h1>Trac</h1><p><b>bold</b> <a href=\"http://x.org\">link</a></p><ul><li>one</li></ul></div>\n",
				engine("XHTML", "TRACWIKI", "%3D Trac %3D%0A%27%27%27bold%27%27%27 [http://x.org link]%0A * one"));
		assertTrue(engine("DOCBOOK", "CONFLUENCE", "h1. Conf").contains("<chapter id=\"Conf\"><title>Conf</title>"));
		// The base argument resolves the relative image name, giving the src /docs/wiki/pic.png.
		assertEquals("<div><p><img border=\"0\" src=\"/docs/wiki/pic.png\"/></p></div>\n", engine("XHTML", "TEXTILE", "%21pic.png%21+base@file:/docs/wiki/"));
		assertTrue(engine("PDF", "TEXTILE", "x").contains("<message>Unsupported mode: PDF</message>"));
		}

	@Test
	public void documentTemplatesExpand() throws Exception
		{	File dir = PythonTest.files("pic.svg", "<?xml version=\"1.0\"?>\n<svg width=\"1\"><text>{literal}<{/literal}</text></svg>",
				"doc.txt", "#TEXTILE\nh1. Title\n\n{literal}<b>{/literal}\n\n{svg}pic.svg{/svg}\n\n{image}x.png{/image}\n",
				"mw.txt", "'''wiki''' text\n\n{literal}x{/literal}\n");
		String xhtml = LauncherRun.run("active:wikiParser/XHTML+operand@" + new File(dir, "doc.txt").toURI()).mOut;
		assertTrue(xhtml, xhtml.startsWith("<div><h1 id=\"Title\">Title</h1><p><span class=\"literal\"><pre>&lt;b&gt;</pre></span></p>"));
		assertTrue(xhtml, xhtml.contains("<span class=\"sub.svg\"><div class=\"svg\"><svg width=\"1\"><text><span class=\"literal\"><pre>&lt;</pre></span></text></svg></div></span>"));
		// The image template's target x.png does not exist, so it renders as an error div holding
		// the name.
		assertTrue(xhtml, xhtml.contains("<span class=\"sub.image\"><div class=\"error\"><pre>x.png</pre></div></span>"));
		String docbook = LauncherRun.run("active:wikiParser/DOCBOOK+operand@" + new File(dir, "mw.txt").toURI()).mOut;
		assertTrue(docbook, docbook.contains("<para><emphasis role=\"bold\">wiki</emphasis> text</para><para><literallayout>x</literallayout></para>"));
		// nested output keeps '$' and '\', a literal's body is not run, digits after a template stay, an empty document parses
		Files.write(new File(dir, "inner.svg").toPath(), "<svg width=\"2\"><text>$1 a\\b</text></svg>".getBytes());
		Files.write(new File(dir, "outer.svg").toPath(), "<svg width=\"1\"><g>{svg}inner.svg{/svg}</g></svg>".getBytes());
		Files.write(new File(dir, "nested.txt").toPath(), "#TEXTILE\n{svg}outer.svg{/svg} {literal}{svg}pic.svg{/svg}{/literal}2\n".getBytes());
		Files.write(new File(dir, "empty.txt").toPath(), new byte[0]);
		// Two documents in one run, so their outputs appear one after the other in stdout.
		LauncherRun r = LauncherRun.run("active:wikiParser/XHTML+operand@" + new File(dir, "nested.txt").toURI(), "active:wikiParser/XHTML+operand@" + new File(dir, "empty.txt").toURI());
		assertTrue(r.mOut + r.mErr, r.mOut.contains("<svg width=\"2\"><text>$1 a\\b</text></svg>"));
		// The literal keeps its template text unrun, the 2 after it stays, and the empty document
		// renders as an empty div right after.
		assertTrue(r.mOut, r.mOut.contains("<span class=\"literal\"><pre>{svg}pic.svg{/svg}</pre></span>2</p></div>\n<div></div>\n"));
		}

	@Test
	public void svgEngineWrapsForItsType() throws Exception
		{	File dir = PythonTest.files("pic.svg", "<?xml version=\"1.0\"?>\n<svg width=\"1\"/>");
		String svg = new File(dir, "pic.svg").toURI().toString();
		// The same SVG is wrapped in a mediaobject for DOCBOOK and a div for XHTML, while an
		// unknown document type fails on stderr.
		assertEquals("<mediaobject><imageobject><svg width=\"1\"/></imageobject></mediaobject>\n", LauncherRun.run("active:wikiTemplateEngine/SVG/DOCBOOK+operand@data:," + svg).mOut);
		assertEquals("<div class=\"svg\"><svg width=\"1\"/></div>\n", LauncherRun.run("active:wikiTemplateEngine/SVG/XHTML+operand@data:," + svg).mOut);
		assertTrue(LauncherRun.run("active:wikiTemplateEngine/SVG/PDF+operand@data:," + svg).mErr.contains("<message>Unknown document type requested.</message>"));
		}
	}
