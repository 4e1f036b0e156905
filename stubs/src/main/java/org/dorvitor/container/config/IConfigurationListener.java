/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.container.config;

/** Told when the kernel configuration changes. */
public interface IConfigurationListener
	{	void configurationChanged(IConfiguration aConfiguration);
	}
