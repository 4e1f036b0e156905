/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.container.impl;

import java.util.Map;

import org.dorvitor.layer0.meta.IIdentifierGrammar;
import org.dorvitor.layer0.urii.SimpleIdentifierImpl;
import org.dorvitor.module.standard.endpoint.StandardEndpointImpl;
import org.dorvitor.urii.IIdentifier;

/** One endpoint declared in a space: its identifier, grammar (none for transports and transreptors) and parameters. */
public class Element
	{
	public final IIdentifier mId;
	public final IIdentifierGrammar mGrammar;
	public final StandardEndpointImpl mEndpoint;
	public final Map<String, Object> mParams;

	public Element(String aId, IIdentifierGrammar aGrammar, StandardEndpointImpl aEndpoint, Map<String, Object> aParams)
		{	mId = new SimpleIdentifierImpl(aId);
		mGrammar = aGrammar;
		mEndpoint = aEndpoint;
		mParams = aParams;
		}
	}
