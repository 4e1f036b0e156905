/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.util;

import java.util.ArrayList;
import java.util.List;

/** An ordered list of pairs. */
public class PairList
	{
	private final List<Object> mFirst = new ArrayList<>();
	private final List<Object> mSecond = new ArrayList<>();

	public PairList() { }
	public PairList(int aSize) { }

	public void put(Object aValue1, Object aValue2)
		{	mFirst.add(aValue1);
		mSecond.add(aValue2);
		}

	public int size() { return mFirst.size(); }
	public Object getValue1(int aIndex) { return mFirst.get(aIndex); }
	public Object getValue2(int aIndex) { return mSecond.get(aIndex); }
	}
