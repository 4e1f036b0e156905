/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.meta;

import java.net.URI;

import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.IMetaRepresentation;

/** What a module declares about itself. */
public interface IModuleMeta extends IMetaRepresentation
	{	String getIdentifier();
	String getVersion();
	String getName();
	String getDescription();
	URI getSource();
	IIdentifier getHumanReadableDocumentation();
	IIdentifier getIcon();
	IRequestResponseFields getAdditionalFields();
	}
