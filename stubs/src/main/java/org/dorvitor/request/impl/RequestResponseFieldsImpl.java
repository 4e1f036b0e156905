/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.request.impl;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.request.IRequestResponseFields;

/** Ordered fields; put replaces an existing key. */
public class RequestResponseFieldsImpl implements IRequestResponseFields
	{
	private final List<String> mKeys = new ArrayList<>();
	private final List<Object> mValues = new ArrayList<>();

	public RequestResponseFieldsImpl()
		{
		}

	public RequestResponseFieldsImpl(IRequestResponseFields aOther)
		{	if (aOther != null) for (int i = 0; i < aOther.size(); i++) put(aOther.getKey(i), aOther.getValue(i));
		}

	public void put(String aKey, Object aValue)
		{	int i = mKeys.indexOf(aKey);
		if (i >= 0) mValues.set(i, aValue);
		else { mKeys.add(aKey); mValues.add(aValue); }
		}

	public void putAll(IRequestResponseFields aOther)
		{	for (int i = 0; i < aOther.size(); i++) put(aOther.getKey(i), aOther.getValue(i));
		}

	public void add(String aKey, Object aValue) { put(aKey, aValue); }

	public int size() { return mKeys.size(); }
	public String getKey(int aIndex) { return mKeys.get(aIndex); }
	public Object getValue(int aIndex) { return mValues.get(aIndex); }

	public Object getValue(String aKey)
		{	int i = mKeys.indexOf(aKey);
		return i >= 0 ? mValues.get(i) : null;
		}

	public boolean equals(Object aOther)
		{	return aOther instanceof RequestResponseFieldsImpl && mKeys.equals(((RequestResponseFieldsImpl) aOther).mKeys) && mValues.equals(((RequestResponseFieldsImpl) aOther).mValues);
		}

	public int hashCode() { return mKeys.hashCode(); }

	public String toString() { return mKeys + "=" + mValues; }
	}
