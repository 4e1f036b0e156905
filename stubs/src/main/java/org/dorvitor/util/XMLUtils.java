/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.util;

import java.io.IOException;
import java.io.Writer;

/** XML writing helpers. */
public class XMLUtils
	{
	public static void writeElement(Writer aWriter, String aName, String aText, int aIndent) throws IOException
		{	aWriter.write("<" + aName + ">" + org.dorvitor.layer0.util.XMLUtils.escape(aText) + "</" + aName + ">");
		}
	}
