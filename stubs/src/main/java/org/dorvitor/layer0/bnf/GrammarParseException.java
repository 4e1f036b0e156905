/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.bnf;

import org.dorvitor.layer0.util.PairList;

/** A malformed grammar document: pairs of (DOM node, message). */
public class GrammarParseException extends Exception
	{
	private final PairList mErrors;

	public GrammarParseException(PairList aErrors)
		{	super(aErrors.size() > 0 ? String.valueOf(aErrors.getValue2(0)) : "grammar parse error");
		mErrors = aErrors;
		}

	public PairList getValidationErrors() { return mErrors; }
	}
