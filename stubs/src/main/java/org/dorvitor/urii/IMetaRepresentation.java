/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.urii;

import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.impl.RequestResponseFieldsImpl;

/** Metadata of a module, space or element; absent fields are null. */
public interface IMetaRepresentation
	{	default String getName() { return null; }
	default String getDescription() { return null; }
	default IIdentifier getIcon() { return null; }
	default IIdentifier getHumanReadableDocumentation() { return null; }
	/** Extra fields; "problem" flags a fault. */
	default IRequestResponseFields getAdditionalFields() { return new RequestResponseFieldsImpl(); }
	}
