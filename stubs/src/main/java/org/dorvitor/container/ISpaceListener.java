/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.container;

/** Told when spaces are commissioned or decommissioned. */
public interface ISpaceListener
	{	void spaceChanged();
	}
