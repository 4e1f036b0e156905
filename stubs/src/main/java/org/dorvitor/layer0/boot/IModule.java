/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.boot;

import java.net.URI;

import org.dorvitor.urii.ISpace;

/** A loaded module: its source folder, meta and spaces. */
public interface IModule
	{	URI getSource();
	Object getMeta();
	ISpace[] getSpaces();
	ISpace[] getPublicSpaces();
	int getRunLevel();
	ClassLoader getClassLoader();
	}
