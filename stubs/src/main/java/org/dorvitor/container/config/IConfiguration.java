/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.container.config;

/** The kernel configuration (etc/kernel.properties). */
public interface IConfiguration
	{	String getString(String aKey);
	int getInt(String aKey, int aDefault);
	long getLong(String aKey, long aDefault);
	boolean getBoolean(String aKey, boolean aDefault);
	}
