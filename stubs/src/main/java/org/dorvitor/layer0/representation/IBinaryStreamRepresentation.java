/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.representation;

import java.io.IOException;
import java.io.OutputStream;

/** Bytes that can be written out. */
public interface IBinaryStreamRepresentation
	{	void write(OutputStream aStream) throws IOException;
	}
