/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.nkf.impl;

import java.util.Collections;
import java.util.Map;

/** An endpoint's parameters from its declaration. */
public class ParametersImpl
	{
	public static final ParametersImpl EMPTY = new ParametersImpl(Collections.emptyMap());
	private final Map<String, Object> mValues;

	public ParametersImpl(Map<String, Object> aValues) { mValues = aValues == null ? Collections.emptyMap() : aValues; }
	public Object get(String aName) { return mValues.get(aName); }
	}
