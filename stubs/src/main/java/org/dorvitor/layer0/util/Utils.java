/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.util;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;

/** Kernel helpers. */
public class Utils
	{
	private static final String[] VERBS = {"SOURCE", "SINK", "EXISTS", "DELETE", "NEW", "TRANSREPT", "", "", "META"};

	/** "SOURCE,SINK" gives 3: the bits of the named verbs. */
	public static int parseVerbList(String aVerbs)
		{	int result = 0;
		for (String v : aVerbs.split(","))
			{	for (int i = 0; i < VERBS.length; i++) if (!VERBS[i].isEmpty() && VERBS[i].equalsIgnoreCase(v.trim())) result |= 1 << i;
			}
		return result;
		}

	/** An identifier no other element of the space has. */
	public static String generateUniqueEndpointIdentifier(org.dorvitor.urii.ISpace aSpace, Object aEndpoint, String aHint)
		{	return "element:" + System.identityHashCode(aEndpoint) + ":" + scatterHash((int) System.nanoTime());
		}

	/** Spreads the bits of a hash code. */
	public static int scatterHash(int aHash)
		{	aHash ^= (aHash >>> 20) ^ (aHash >>> 12);
		return aHash ^ (aHash >>> 7) ^ (aHash >>> 4);
		}

	/** The text split at each occurrence of the separator. */
	public static String[] splitString(String aText, String aSeparator)
		{	return aText.split(java.util.regex.Pattern.quote(aSeparator), -1);
		}

	public static String arrayToString(Object[] aArray, int aMax)
		{	return org.dorvitor.util.Utils.arrayToString(aArray, aMax);
		}

	public static String throwableToString(Throwable aThrowable)
		{	return org.dorvitor.util.Utils.throwableToString(aThrowable);
		}

	/** The heap pool that holds long-lived objects (the last heap pool the JVM lists). */
	public static MemoryPoolMXBean getOldGen()
		{	MemoryPoolMXBean result = null;
		for (MemoryPoolMXBean p : ManagementFactory.getMemoryPoolMXBeans())
			{	if (p.getType() == MemoryType.HEAP && p.isUsageThresholdSupported()) result = p;
			}
		return result;
		}
	}
