/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer1.representation;

/** Text of known content. */
public interface IDeterminateStringRepresentation
	{	String getString();
	}
