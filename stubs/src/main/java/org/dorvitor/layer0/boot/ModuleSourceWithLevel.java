/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.boot;

import java.net.URI;

/** A registered module source and its run level. */
public class ModuleSourceWithLevel
	{
	final URI mSource;
	final int mLevel;

	public ModuleSourceWithLevel(URI aSource, int aLevel)
		{	mSource = aSource;
		mLevel = aLevel;
		}

	public URI getSource() { return mSource; }
	public int getLevel() { return mLevel; }
	}
