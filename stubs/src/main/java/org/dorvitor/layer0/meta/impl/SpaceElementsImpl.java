/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.meta.impl;

import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.util.TupleList;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.ISpace;

/** Space elements from rows of identifier, delegated space and endpoint. */
public class SpaceElementsImpl implements ISpaceElements
	{
	private final TupleList mRows;

	public SpaceElementsImpl(TupleList aRows) { mRows = aRows; }
	public int size() { return mRows.size(); }
	public IIdentifier getIdentifier(int aIndex) { return (IIdentifier) mRows.get(aIndex)[0]; }
	public ISpace getDelegatedSpace(int aIndex) { return (ISpace) mRows.get(aIndex)[1]; }
	public IEndpoint getPhysicalEndpoint(int aIndex) { return (IEndpoint) mRows.get(aIndex)[2]; }
	}
