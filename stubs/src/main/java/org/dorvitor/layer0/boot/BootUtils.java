/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.boot;

import java.net.URI;

import org.dorvitor.container.config.IConfiguration;

/** Reads boot settings from the configuration. */
public class BootUtils
	{
	public static boolean bootedFromJar(IConfiguration aConfig)
		{	return false;
		}

	/** The install folder as a file: URI ending in '/'. */
	public static String getInstallPath(IConfiguration aConfig)
		{	return aConfig.getString("dorvitor.install.path");
		}

	/** dorvitor.init.modules, resolved against the install folder; null when unset. */
	public static URI getInitModules(IConfiguration aConfig)
		{	String list = aConfig.getString("dorvitor.init.modules");
		return list == null ? null : URI.create(getInstallPath(aConfig)).resolve(list);
		}
	}
