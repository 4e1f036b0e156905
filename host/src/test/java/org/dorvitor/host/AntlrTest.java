/*
 * Checks active:antlr through the launcher. A grammar file is given as operator, prog as start
 * rule and the input as a data: operand. The HDS parse tree is compared as XML with whitespace
 * removed, and each kind of failure is matched in the serialized error.
 */
package org.dorvitor.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The ANTLR part through the launcher. */
public class AntlrTest
	{
	/**
	 * prog is one expr, an optional '!' and EOF, and whitespace is skipped, so the empty opt shows
	 * as EPSILON in the tree.
	 */
	private static final String EXPR = "grammar Expr;\nprog : expr opt EOF ;\nopt : '!'? ;\nexpr : term (('+'|'-') term)* ;\n"
			+ "term : INT | '(' expr ')' ;\nINT : '0'..'9'+ ;\nWS : (' '|'\\t')+ {skip();} ;\n";

	/**
	 * The input is percent-encoded, with %2B for '+', because '+' separates the identifier's
	 * arguments. aMore is appended as further arguments, such as a filter.
	 */
	private static LauncherRun parse(File aGrammar, String aInput, String aMore) throws Exception
		{	return LauncherRun.run("active:antlr+operator@" + aGrammar.toURI() + "+startrule@data:,prog+operand@data:," + aInput + aMore);
		}

	@Test
	public void grammarParsesInputToHds() throws Exception
		{	File g = new File(PythonTest.files("Expr.g", EXPR), "Expr.g");
		LauncherRun r = parse(g, "1%2B(2)", "");
		// stderr is the assertion message, so a failed parse shows the error instead of an empty
		// diff.
		assertEquals(r.mErr, "<prog><expr><term><INT>1</INT></term><LITERAL>+</LITERAL><term><LITERAL>(</LITERAL><expr><term><INT>2</INT></term></expr>"
				+ "<LITERAL>)</LITERAL></term></expr><opt><EPSILON/></opt><NONAME>&lt;EOF&gt;</NONAME></prog>", r.mOut.replaceAll("\\s", ""));
		// Filtering term and opt drops those nodes: "1" gives an empty expr and no opt element.
		assertEquals("<prog><expr/><NONAME>&lt;EOF&gt;</NONAME></prog>", parse(g, "1", "+filter@data:,term,opt").mOut.replaceAll("\\s", ""));
		}

	@Test
	public void errorsOfInputAndGrammar() throws Exception
		{	File dir = PythonTest.files("Expr.g", EXPR, "Bad.g", "grammar Bad;\nprog : undefinedRule ;\n", "NoName.g", "no name\n", "Esc.g", "grammar ../../escape;\nprog : X ;\nX : 'x' ;\n");
		// With "1+#" the lexer fails at column 2 on '#', while "1++" lexes but fails in the parser
		// at the same column.
		assertTrue(parse(new File(dir, "Expr.g"), "1%2B%23", "").mErr.contains("<id>EX_ANTLR_LEXER</id><message>line 1:2 no viable alternative at character"));
		assertTrue(parse(new File(dir, "Expr.g"), "1%2B%2B", "").mErr.contains("<id>EX_ANTLR_PARSER</id><message>line 1:2"));
		assertTrue(parse(new File(dir, "Bad.g"), "x", "").mErr.contains("<id>EX_ANTLR_TOOL</id>"));
		assertTrue(parse(new File(dir, "NoName.g"), "x", "").mErr.contains("<message>can&apos;t determine grammar name</message>"));
		// A grammar name holding path segments is rejected as invalid instead of being used as a
		// name.
		assertTrue(parse(new File(dir, "Esc.g"), "x", "").mErr.contains("<message>invalid grammar name</message>"));
		}
	}
