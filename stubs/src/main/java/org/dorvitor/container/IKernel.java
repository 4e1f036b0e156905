/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.container;

import java.util.Iterator;

import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.container.config.IConfigurationListener;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.ISpaceWithIdentity;

/** The kernel as endpoints see it. */
public interface IKernel
	{	ILogger getLogger();
	IConfiguration getConfiguration();
	void addConfigurationListener(IConfigurationListener aListener);
	void removeConfigurationListener(IConfigurationListener aListener);
	boolean inDebug();
	/** Told each time a space is commissioned or decommissioned. */
	void addSpaceListener(ISpaceListener aListener);
	ITimer getTimer();
	/** The public space with that identifier (any version when the bounds are null). */
	ISpaceWithIdentity getSpace(IIdentifier aId, Object aMinVersion, Object aMaxVersion);
	Iterator<ISpaceWithIdentity> getSpaces();
	}
