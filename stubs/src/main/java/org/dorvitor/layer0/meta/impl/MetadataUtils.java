/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.meta.impl;

import org.dorvitor.container.IMessages;
import org.dorvitor.layer0.bnf.GrammarParseException;

/** Reads metadata documents. */
public class MetadataUtils
	{
	/** Whether the request's identifier fits the meta's grammar and its verb the meta's verbs. */
	public static boolean match(org.dorvitor.layer0.meta.IEndpointMeta aMeta, org.dorvitor.layer0.nkf.INKFRequestReadOnly aRequest)
		{	return (aMeta.getVerbs() & aRequest.getVerb()) != 0 && aMeta.getIdentifierGrammar() != null && aMeta.getIdentifierGrammar().matches(aRequest.getIdentifier());
		}

	/** The argument of that name the meta declares, or null. */
	public static org.dorvitor.layer0.meta.IEndpointArgumentMeta getEndpointIdentifierPart(org.dorvitor.layer0.meta.IEndpointMeta aMeta, String aName)
		{	for (org.dorvitor.layer0.meta.IEndpointArgumentMeta a : aMeta.getArguments()) if (a.getName().equals(aName)) return a;
		return null;
		}

	/** Validates the grammar element and sets it on the builder. */
	public static void parseGrammar(org.w3c.dom.Element aGrammar, EndpointMetaBuilder aBuilder, IMessages aMessages) throws GrammarParseException
		{	new IdentifierGrammarImpl(aGrammar);
		aBuilder.setGrammarRoot(aGrammar);
		}
	}
