/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.meta.impl;

import org.dorvitor.container.IMessages;
import org.dorvitor.layer0.bnf.GrammarParseException;
import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.meta.IIdentifierGrammar;
import org.w3c.dom.Element;

/** Collects an endpoint's meta. */
public class EndpointMetaBuilder
	{
	private String mName, mDescription;
	private int mVerbs;
	private Element mGrammarRoot;

	public void setName(String aName) { mName = aName; }
	public void setDescription(String aDescription) { mDescription = aDescription; }
	public void setVerbs(int aVerbs) { mVerbs = aVerbs; }
	public void setGrammarRoot(Element aGrammar) { mGrammarRoot = aGrammar; }
	public void setGrammarRoot(org.dorvitor.layer0.bnf.IGrammarGroup aGrammar) { mGrammarRoot = aGrammar.getElement(); }

	public IEndpointMeta getMeta(IMessages aMessages) throws GrammarParseException
		{	IIdentifierGrammar grammar = mGrammarRoot == null ? null : new IdentifierGrammarImpl(mGrammarRoot);
		String name = mName, description = mDescription;
		int verbs = mVerbs;
		return new IEndpointMeta()
			{	public String getName() { return name; }
			public String getDescription() { return description; }
			public IIdentifierGrammar getIdentifierGrammar() { return grammar; }
			public int getVerbs() { return verbs; }
			public org.dorvitor.layer0.meta.IEndpointArgumentMeta[] getArguments() { return grammar == null ? new org.dorvitor.layer0.meta.IEndpointArgumentMeta[0] : ((IdentifierGrammarImpl) grammar).getArguments(); }
			public String toString() { return "<meta><name>" + name + "</name><description>" + description + "</description></meta>"; }
			};
		}
	}
