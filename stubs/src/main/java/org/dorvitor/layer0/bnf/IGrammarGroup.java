/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.bnf;

/** A group of a grammar being built: the grammar element it adds to. */
public interface IGrammarGroup
	{	org.w3c.dom.Element getElement();
	}
