/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.request.impl;

import org.dorvitor.request.IRequest;

/** Request helpers. */
public class RequestFactory
	{
	private static final String[] NAMES = {"SOURCE", "SINK", "EXISTS", "DELETE", "NEW", "TRANSREPT", "", "", "META"};

	public static IRequest cloneWithRepresentationClass(IRequest aRequest, Class aClass)
		{	RequestImpl r = ((RequestImpl) aRequest).copy();
		r.mClass = aClass;
		return r;
		}

	/** The names of the verb bits set, comma separated. */
	public static String verbString(int aVerbs)
		{	StringBuilder sb = new StringBuilder();
		for (int i = 0; i < NAMES.length; i++)
			{	if ((aVerbs & (1 << i)) != 0 && !NAMES[i].isEmpty()) sb.append(sb.length() > 0 ? "," : "").append(NAMES[i]);
			}
		return sb.toString();
		}
	}
