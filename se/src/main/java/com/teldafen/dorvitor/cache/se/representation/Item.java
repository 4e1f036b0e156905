/*
 * Holds one cached representation and its response metadata, and scores how worth keeping it is.
 * The value is held by a soft reference and, while the item is hard, also by a strong field.
 * update drops the strong field when the score passes a threshold, which leaves the value for the
 * garbage collector; once it is cleared, the reference is posted to the queue given at
 * construction. setHard re-pins the value on a hit, and setDead marks the item for removal from
 * the table.
 */
package com.teldafen.dorvitor.cache.se.representation;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Comparator;

import org.dorvitor.scheduler.IInternalResponseMeta;
import org.dorvitor.urii.IIdentifier;

class Item extends SoftReference implements Comparable, Comparator
	{
	private Object mRepresentation;
	private IInternalResponseMeta mMeta;
	private IIdentifier mURI;
	private Class mRequestedRepresentation;
	private Class mRepresentationClass;
	private int mVerb;
	/**
	 * Hit count; starts at 1 for the put that created the item, and a higher count lowers the
	 * cache index computed in update.
	 */
	private int mCount = 1;
	private long mTouched;
	/**
	 * Cache index computed by update, where a higher value means staler or cheaper; setDead sets
	 * it to DEAD_INDEX, and an expired item gets EXPIRED_INDEX.
	 */
	private int mStaticIndex;
	private Key mResolvedKey;
	
	public static final int EXPIRED_INDEX = Integer.MAX_VALUE;
	public static final int DEAD_INDEX = -1;
	
	public Item(Object aRepresentation, Class aRequestedRepresentation, IInternalResponseMeta aMeta, IIdentifier aURI, int aVerb, ReferenceQueue aQueue)
		{
		super(aRepresentation, aQueue);
		mMeta = aMeta;
		mRepresentation = aRepresentation;
		mRequestedRepresentation = aRequestedRepresentation;
		mRepresentationClass = mRepresentation.getClass();
		mURI = aURI;
		mVerb = aVerb;
		touch();
		}

	public void setResolvedKey(Key aResolvedKey)
		{
		mResolvedKey = aResolvedKey;
		}
	
	public int getCount()
		{
		return mCount;
		}
	
	private void touch()
		{
		mTouched = System.currentTimeMillis();
		}
	
	public void increment()
		{
		mCount++;
		touch();
		}
	
	public void reset()
		{
		mCount = 0;
		touch();
		}
	
	public void setDead()
		{
		mStaticIndex = DEAD_INDEX;
		mRepresentation = null;
		clear();
		}
	
	public long lastTouched()
		{
		return mTouched;
		}
	
	public int getCacheIndex()
		{
		return mStaticIndex;
		}
	
	public boolean update(long aNow, int aSoftThreshold)
		{
		boolean exists;
		if (mRepresentation == null)
			{
			// The hard reference has been dropped;
			// the item survives unless it was marked dead.
			exists = mStaticIndex != DEAD_INDEX;
			}
		else
			{
			// If the hard reference still exists...
			if (mRepresentation != null)
				{
				if (mMeta.getExpiry().isExpired(aNow))
					{
					// If the resource is expired then
					// this item is inactive.
					mStaticIndex = EXPIRED_INDEX;
					exists = false;
					}
				else
					{
					// Elapsed time divided by cost in units of 128 plus hits; e.g. 10000 ms idle,
					// cost 1280 and count 1 give 10000 / (10 + 1) = 909.
					long index = (aNow - mTouched) / ((mMeta.getTotalCost() >> 7) + mCount);
					// Capped just below EXPIRED_INDEX so a live item never carries the expired
					// value.
					if (index >= Integer.MAX_VALUE)
						mStaticIndex = Integer.MAX_VALUE - 1;
					else
						mStaticIndex = (int)index;
					
					// Dropping the strong field leaves only the soft reference, so the value may
					// now be collected.
					if (mStaticIndex > aSoftThreshold)
						mRepresentation = null;
					
					exists = true;
					}
				}
			else
				{
				exists = false;
				}
			}

		return exists;
		}
	
	public int compare(Object o1, Object o2)
		{
		Item cr1 = (Item)o1;
		Item cr2 = (Item)o2;
		return cr1.mStaticIndex - cr2.mStaticIndex;
		}

	public int compareTo(Object obj)
		{
		return compare(this, obj);
		}
	
	public boolean isSoft()
		{
		return(mRepresentation == null);
		}
	
	/**
	 * Re-pins whatever the soft reference still holds; if it was already cleared, this stores null
	 * and the item stays soft.
	 */
	public void setHard()
		{
		mRepresentation = get();
		}
	
	public Object getRepresentation()
		{
		Object result = mRepresentation;
		if (result == null)
			{
			result = get();
			}
		return result;
		}
	
	public boolean isSuitableRepresentationFor(Class aRequestedRepresentation)
		{
		// The class the value was requested as is tried first, then its actual class; e.g. a
		// request for Object accepts any stored item.
		boolean result = aRequestedRepresentation.isAssignableFrom(mRequestedRepresentation);
		if (!result)
			result = aRequestedRepresentation.isAssignableFrom(mRepresentationClass);
		return result;
		}

	public Class getRequestedRepresentation()
		{
		return mRequestedRepresentation;
		}
	
	public Class getRepresentationalClass()
		{
		return mRepresentationClass;
		}
	
	public IInternalResponseMeta getMeta()
		{
		return mMeta;
		}
	
	public Key getResolvedKey()
		{
		return mResolvedKey;
		}
	
	public IIdentifier getURI()
		{
		return mURI;
		}
	
	public int getVerb()
		{
		return mVerb;
		}
	}
