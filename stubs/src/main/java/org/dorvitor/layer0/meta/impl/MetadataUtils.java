/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.meta.impl;

import org.dorvitor.container.IMessages;
import org.dorvitor.layer0.bnf.GrammarParseException;

/** Reads metadata documents. */
public class MetadataUtils
	{
	/** Validates the grammar element and sets it on the builder. */
	public static void parseGrammar(org.w3c.dom.Element aGrammar, EndpointMetaBuilder aBuilder, IMessages aMessages) throws GrammarParseException
		{	new IdentifierGrammarImpl(aGrammar);
		aBuilder.setGrammarRoot(aGrammar);
		}
	}
