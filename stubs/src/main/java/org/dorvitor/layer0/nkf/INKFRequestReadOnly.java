/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.nkf;

import org.dorvitor.request.IRequestResponseFields;

/** The request an endpoint is handling. */
public interface INKFRequestReadOnly
	{	String getIdentifier();
	int getVerb();
	Class getRepresentationClass();
	Object getPrimary();
	INKFResponseReadOnly getPrimaryAsResponse();
	boolean argumentExists(String aName);
	String getArgumentValue(String aName);
	int getArgumentCount();
	String getArgumentName(int aIndex);
	String getArgumentValue(int aIndex);
	IRequestResponseFields getHeaders();
	}
