/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.dorvitor.layer0.util.XMLUtils;

/** General helpers. */
public class Utils
	{
	/** The elements joined by commas, cut to at most aMax characters. */
	public static String arrayToString(Object[] aArray, int aMax)
		{	StringBuilder sb = new StringBuilder();
		if (aArray != null) for (Object o : aArray)
			{	if (sb.length() > 0) sb.append(", ");
			sb.append(o);
			}
		return sb.length() > aMax ? sb.substring(0, aMax) : sb.toString();
		}

	public static String throwableToString(Throwable aThrowable)
		{	StringWriter sw = new StringWriter();
		aThrowable.printStackTrace(new PrintWriter(sw));
		return sw.toString();
		}

	/** Writes the stack as a stack element of level elements, at most aMax frames (all if negative). */
	public static void writeNativeStack(Throwable aThrowable, Writer aWriter, int aMax) throws IOException
		{	aWriter.write("<stack>");
		StackTraceElement[] st = aThrowable.getStackTrace();
		for (int i = 0; i < st.length && (aMax < 0 || i < aMax); i++)
			{	aWriter.write("<level>" + XMLUtils.escape(st[i].toString()) + "</level>");
			}
		aWriter.write("</stack>");
		}
	}
