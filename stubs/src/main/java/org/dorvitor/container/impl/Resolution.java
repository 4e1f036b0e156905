/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.container.impl;

import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.IResolution;

/** A resolved request: the element found, its space and the spaces walked through imports to reach it. */
public class Resolution implements IResolution
	{
	final Element mElement;
	final ISpace mSpace;
	final Object[] mPath;

	Resolution(Element aElement, ISpace aSpace, Object[] aPath)
		{	mElement = aElement;
		mSpace = aSpace;
		mPath = aPath;
		}

	public IEndpoint getEndpoint() { return mElement.mEndpoint; }
	public ISpace getSpace() { return mSpace; }
	public Object[] getTransform() { return mPath; }
	}
