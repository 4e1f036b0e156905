/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.representation;

import java.io.IOException;
import java.io.InputStream;

/** Bytes that can be read. */
public interface IReadableBinaryStreamRepresentation extends IBinaryStreamRepresentation
	{	InputStream getInputStream() throws IOException;
	String getEncoding();
	}
