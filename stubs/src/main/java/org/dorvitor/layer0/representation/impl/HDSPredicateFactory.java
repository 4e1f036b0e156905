/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.representation.impl;

import org.dorvitor.layer0.representation.IHDSPredicate;

/** Common predicates. */
public class HDSPredicateFactory
	{
	/** Nodes having a child of that name whose value as text equals the given text. */
	public static IHDSPredicate namedChildStringEquals(String aName, String aValue)
		{	return n -> aValue != null && aValue.equals(String.valueOf(n.getFirstValue(aName)));
		}

	/** Nodes having a child of that name whose value equals the given one. */
	public static IHDSPredicate namedChildEquals(String aName, Object aValue)
		{	return n -> aValue != null && aValue.equals(n.getFirstValue(aName));
		}
	}
