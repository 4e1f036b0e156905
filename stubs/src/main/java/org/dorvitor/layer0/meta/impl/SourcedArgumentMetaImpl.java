/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.meta.impl;

import org.dorvitor.layer0.meta.IEndpointArgumentMeta;

/** An argument sourced as one of the given representations. */
public class SourcedArgumentMetaImpl implements IEndpointArgumentMeta
	{
	private final String mName;
	private final Class[] mReps;

	public SourcedArgumentMetaImpl(String aName, String aDescription, Object aDefault, Class[] aRepresentations)
		{	mName = aName;
		mReps = aRepresentations;
		}

	public String getName() { return mName; }
	public Class[] getRepresentations() { return mReps; }
	}
