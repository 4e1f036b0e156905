/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.util;

import java.util.ArrayList;
import java.util.List;

/** Ordered string keys to values; a key may occur more than once. */
public class OrderedCheapMultiStringMap
	{
	private final List<String> mKeys = new ArrayList<>();
	private final List<Object> mValues = new ArrayList<>();

	public OrderedCheapMultiStringMap() { }
	public OrderedCheapMultiStringMap(int aSize) { }

	public void put(String aKey, Object aValue)
		{	mKeys.add(aKey);
		mValues.add(aValue);
		}

	public int size() { return mKeys.size(); }
	public String getKey(int aIndex) { return mKeys.get(aIndex); }
	public Object getValue(int aIndex) { return mValues.get(aIndex); }

	/** The first value under the key, or null. */
	public Object get(String aKey)
		{	int i = mKeys.indexOf(aKey);
		return i < 0 ? null : mValues.get(i);
		}

	public String toString()
		{	StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size(); i++) sb.append(i == 0 ? "" : ", ").append(mKeys.get(i)).append('=').append(mValues.get(i));
		return sb.toString();
		}
	}
