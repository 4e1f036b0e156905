/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.meta.impl;

import java.net.URI;

import org.dorvitor.layer0.boot.IModule;
import org.dorvitor.layer0.meta.IModuleMeta;

/** Meta for a module that declares none: named after its source. */
public class DefaultModuleMeta implements IModuleMeta
	{
	private final IModule mModule;

	public DefaultModuleMeta(IModule aModule) { mModule = aModule; }
	public String getIdentifier() { return mModule.getSource().toString(); }
	public String getVersion() { return "0.0.0"; }
	public String getName() { return getIdentifier(); }
	public URI getSource() { return mModule.getSource(); }
	}
