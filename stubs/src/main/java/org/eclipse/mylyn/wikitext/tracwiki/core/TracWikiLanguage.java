/* Stand-in for the Trac wiki language that the served wiki text packages lack (see README): a small working Trac markup. */
package org.eclipse.mylyn.wikitext.tracwiki.core;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.mylyn.wikitext.core.parser.Attributes;
import org.eclipse.mylyn.wikitext.core.parser.DocumentBuilder;
import org.eclipse.mylyn.wikitext.core.parser.DocumentBuilder.BlockType;
import org.eclipse.mylyn.wikitext.core.parser.DocumentBuilder.SpanType;
import org.eclipse.mylyn.wikitext.core.parser.MarkupParser;
import org.eclipse.mylyn.wikitext.core.parser.markup.Block;
import org.eclipse.mylyn.wikitext.core.parser.markup.MarkupLanguage;

/**
 * Trac wiki markup: "= heading =" (more '=' for deeper levels), paragraphs, " * " bulleted and
 * " 1. " numbered items, "{{{ }}}" preformatted blocks, '''bold''', ''italic'', `code` and
 * [url text] links.
 */
public class TracWikiLanguage extends MarkupLanguage
	{
	private static final Pattern HEADING = Pattern.compile("^(=+)\\s*(.*?)\\s*=*\\s*$");
	private static final Pattern ITEM = Pattern.compile("^\\s+(\\*|\\d+\\.)\\s+(.*)$");
	private static final Pattern PHRASE = Pattern.compile("'''(.+?)'''|''(.+?)''|`(.+?)`|\\[(\\S+)(?:\\s+([^\\]]*))?\\]");

	public TracWikiLanguage()
		{	setName("TracWiki");
		}

	/**
	 * In this stub, parsing uses only the fixed patterns above; Trac markup outside the listed
	 * forms, such as "||" tables, comes out as plain paragraph text, whereas the real Trac
	 * language renders it as tables and more.
	 */
	public void processContent(MarkupParser aParser, String aContent, boolean aAsDocument)
		{	DocumentBuilder b = aParser.getBuilder();
		if (aAsDocument) b.beginDocument();
		BlockType open = null;
		boolean pre = false;
		for (String line : aContent.split("\r?\n", -1))
			{	if (pre)
				{	if (line.trim().equals("}}}")) { b.endBlock(); pre = false; }
				else b.characters(line + "\n");
				continue;
				}
			Matcher h = HEADING.matcher(line), item = ITEM.matcher(line);
			BlockType want = line.trim().isEmpty() || h.matches() || line.trim().equals("{{{") ? null
					: item.matches() ? (item.group(1).equals("*") ? BlockType.BULLETED_LIST : BlockType.NUMERIC_LIST) : BlockType.PARAGRAPH;
			if (open != null && (want != open || want == null)) { b.endBlock(); open = null; }
			if (h.matches())
				{	b.beginHeading(Math.min(6, h.group(1).length()), new Attributes());
				phrases(b, h.group(2));
				b.endHeading();
				}
			else if (line.trim().equals("{{{"))
				{	b.beginBlock(BlockType.PREFORMATTED, new Attributes());
				pre = true;
				}
			else if (want != null)
				{	if (open == null) { b.beginBlock(want, new Attributes()); open = want; }
				else if (want == BlockType.PARAGRAPH) b.characters(" ");
				if (want == BlockType.PARAGRAPH) phrases(b, line.trim());
				else
					{	b.beginBlock(BlockType.LIST_ITEM, new Attributes());
					phrases(b, item.group(2));
					b.endBlock();
					}
				}
			}
		if (open != null || pre) b.endBlock();
		if (aAsDocument) b.endDocument();
		}

	private static void phrases(DocumentBuilder aBuilder, String aText)
		{	Matcher m = PHRASE.matcher(aText);
		int at = 0;
		while (m.find())
			{	aBuilder.characters(aText.substring(at, m.start()));
			if (m.group(4) != null) aBuilder.link(new Attributes(), m.group(4), m.group(5) == null ? m.group(4) : m.group(5));
			else
				{	SpanType type = m.group(1) != null ? SpanType.BOLD : m.group(2) != null ? SpanType.ITALIC : SpanType.CODE;
				aBuilder.beginSpan(type, new Attributes());
				aBuilder.characters(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
				aBuilder.endSpan();
				}
			at = m.end();
			}
		aBuilder.characters(aText.substring(at));
		}

	/**
	 * In this stub, no blocks are returned and the syntax hooks below are empty or null, whereas
	 * the real Trac language supplies its block and phrase rules through them.
	 */
	public List<Block> getBlocks() { return Collections.emptyList(); }
	protected void initializeSyntax() { }
	protected PatternBasedSyntax getPhraseModifierSyntax() { return null; }
	protected PatternBasedSyntax getReplacementTokenSyntax() { return null; }
	}
