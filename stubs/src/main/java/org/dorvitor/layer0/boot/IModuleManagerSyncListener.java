/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.boot;

/** Told when the module manager completes a sync. */
public interface IModuleManagerSyncListener
	{	void syncComplete();
	}
