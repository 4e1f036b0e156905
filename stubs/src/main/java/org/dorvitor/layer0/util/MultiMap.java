/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A map from a key to a list of values, keys in insertion order. */
public class MultiMap
	{
	private final Map<Object, List<Object>> mMap;
	private final int mListSize;

	public MultiMap(int aSize, int aListSize)
		{	mMap = new LinkedHashMap<>(aSize);
		mListSize = aListSize;
		}

	public void put(Object aKey, Object aValue)
		{	mMap.computeIfAbsent(aKey, k -> new ArrayList<>(mListSize)).add(aValue);
		}

	public List get(Object aKey)
		{	return mMap.get(aKey);
		}

	public Iterator keyIterator()
		{	return mMap.keySet().iterator();
		}
	}
