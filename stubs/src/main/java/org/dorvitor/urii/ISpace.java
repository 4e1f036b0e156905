/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.urii;

import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.ISpaceMeta;

/** An address space: endpoints and imports. */
public interface ISpace
	{	boolean isCommissioned();
	ClassLoader getClassLoader();
	ISpaceElements getElements();
	ISpaceMeta getMeta();
	org.dorvitor.layer0.boot.IModule getOwningModule();
	}
