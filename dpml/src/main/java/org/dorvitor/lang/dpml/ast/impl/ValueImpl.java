/*
 * Holds a response representation paired with its metadata; equality and hashing look only at the
 * representation, so two values with different metadata compare equal.
 */
package org.dorvitor.lang.dpml.ast.impl;

import org.dorvitor.lang.dpml.ast.IValue;
import org.dorvitor.request.IResponseMeta;

public class ValueImpl implements IValue
{
	private final Object mRepresentation;
	private final IResponseMeta mMeta;	
	
	public ValueImpl(Object aRepresentation, IResponseMeta aMeta)
	{
		mRepresentation = aRepresentation;
		mMeta = aMeta;
	}

	public Object getRepresentation()
	{
		return mRepresentation;
	}

	public IResponseMeta getMeta()
	{
		return mMeta;
	}

	@Override
	public boolean equals(Object aOther)
	{
		// Instances of subclasses also pass this check and are compared by representation.
		boolean result = aOther instanceof ValueImpl;
		if (result)
		{
			ValueImpl other = (ValueImpl) aOther;
			result = mRepresentation.equals(other.mRepresentation);
		}
		return result;
	}

	/** Agrees with equals: the representation's hash. */
	@Override
	public int hashCode()
	{
		return mRepresentation.hashCode();
	}

}
