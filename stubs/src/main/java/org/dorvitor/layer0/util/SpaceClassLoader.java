/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.util;

import org.dorvitor.urii.ISpace;

/** A space's class loader: the one class path, named after its space. */
public class SpaceClassLoader extends ClassLoader
	{
	private final ISpace mSpace;

	public SpaceClassLoader(ISpace aSpace, ClassLoader aParent)
		{	super(aParent);
		mSpace = aSpace;
		}

	public ISpace getSpace() { return mSpace; }

	/** Adds this class loader's description: its space and the class path it loads from. */
	public void appendHDS(org.dorvitor.layer0.representation.impl.HDSBuilder aBuilder)
		{	aBuilder.pushNode("spaceClassLoader");
		aBuilder.addNode("space", String.valueOf(mSpace));
		aBuilder.addNode("classpath", System.getProperty("java.class.path"));
		aBuilder.popNode();
		}

	public String toString()
		{	return "SpaceClassLoader[" + mSpace + "]";
		}
	}
