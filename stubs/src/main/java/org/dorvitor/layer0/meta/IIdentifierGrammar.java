/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.meta;

import org.dorvitor.container.IMessages;
import org.dorvitor.layer0.util.OrderedCheapMultiStringMap;

/** Matches, parses and constructs identifiers. */
public interface IIdentifierGrammar
	{	boolean matches(String aIdentifier);
	OrderedCheapMultiStringMap parse(String aIdentifier) throws GrammarException;
	String construct(OrderedCheapMultiStringMap aParts, IMessages aMessages) throws GrammarException;
	}
