/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.util;

import java.util.ArrayList;
import java.util.List;

/** Rows of a fixed number of values. */
public class TupleList
	{
	private final List<Object[]> mRows;

	public TupleList(int aWidth, int aSize) { mRows = new ArrayList<>(aSize); }
	public void put(Object[] aRow) { mRows.add(aRow); }
	public int size() { return mRows.size(); }
	public Object[] get(int aIndex) { return mRows.get(aIndex); }
	}
