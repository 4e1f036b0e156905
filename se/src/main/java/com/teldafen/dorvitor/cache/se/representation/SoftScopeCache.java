/*
 * Caches representations in memory, with a table that maps each Key to itself. put stores
 * responses for verbs 1, 4 and 256 under a resolved and an unresolved scope key, and for verbs 2
 * and 8 it evicts every matching entry; get answers verbs 1, 4 and 256 from the table. After each
 * mRecomputePeriod puts, or when the garbage collector has cleared soft values, recompute rescores
 * all items. It drops expired and dead items and demotes hard items to soft until at most
 * mHardLimit stay hard. The last constructed instance is reachable through getInstance.
 */
package com.teldafen.dorvitor.cache.se.representation;

import java.lang.ref.ReferenceQueue;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.ILogger;
import org.dorvitor.container.IRepresentationCache;
import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.container.config.IConfigurationListener;
import org.dorvitor.layer0.util.MultiMap;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.IResponse;
import org.dorvitor.request.impl.ExpiryFactory;
import org.dorvitor.request.impl.RequestFactory;
import org.dorvitor.request.impl.ResponseImpl;
import org.dorvitor.scheduler.IInternalResponseMeta;

public class SoftScopeCache implements IRepresentationCache, IConfigurationListener
	{
	/**
	 * Maps each Key to itself; lookups use a GetKey probe, which hashes like a Key.
	 */
	private Map mTable;
	private int mHitCount;
	private int mGetCount;
	private int mThreshold;
	/**
	 * Counts down the puts left until the next recompute; it starts at 0, so the first put
	 * recomputes.
	 */
	private AtomicInteger mAccessCount = new AtomicInteger();
	private String mStatus = "";
	private ReferenceQueue mQueue;
	private ILogger mLogger;
	private boolean mDebug;
	private IKernel mKernel;
	
	private int mRecomputePeriod = 200;
	private int mSoftThreshold = 2000;
	private int mHardLimit = 32768;
	private static SoftScopeCache sInstance;
	
	/**
	 * Marks a null representation and is compared by identity; new String keeps it distinct from
	 * any other "*NULL*" string.
	 */
	static final String NULL_VALUE = new String("*NULL*");
	
	public SoftScopeCache(IKernel aKernel)
		{
		mTable = new ConcurrentHashMap(1024);
		mQueue = new ReferenceQueue();
		mLogger = aKernel.getLogger();
		mKernel = aKernel;
		sInstance = this;
		}
	
	public static SoftScopeCache getInstance()
		{
		return sInstance;
		}
	
	public void configurationChanged(IConfiguration aConfiguration)
		{
		mRecomputePeriod = aConfiguration.getInt("se.softscopecache.recomputeperiod", 200);
		mSoftThreshold = aConfiguration.getInt("se.softscopecache.softthreshold", 2000);
		mHardLimit = aConfiguration.getInt("se.softscopecache.hardlimit", 32768);
		mDebug = aConfiguration.getBoolean("dorvitor.log.cache", false);
		// Restarts the countdown so the new period applies from now.
		mAccessCount.set(mRecomputePeriod);
		}

	public void put(IResponse aResponse, IRequest aPrimaryRequest)
		{
		boolean recompute = false;
		// getAndDecrement returns the old value, so a recompute fires when the counter passes from
		// 0 to -1, and the counter is then reset to the period.
		int count = mAccessCount.getAndDecrement(); // countdown
    
		if (count == 0)
			{
			mAccessCount.set(mRecomputePeriod);
			recompute = true;
			}
    
		Item item;
		// Items whose soft reference the collector cleared arrive on this queue; marking them dead
		// lets recompute remove every key that points at them.
		while ((item = (Item) mQueue.poll()) != null)
			{
			item.setDead(); // the soft reference was cleared, so this entry must now be purged
			recompute = true;
			}

		long now = System.currentTimeMillis();
		if (recompute)
			recompute(now);

		IRequest request = aResponse.getRequest();
		IInternalResponseMeta meta = (IInternalResponseMeta) aResponse.getMeta();
		int requestType = request.getVerb();
    
		boolean worthless = false;
		Key out = null;
    
		switch (requestType)
			{
			case 1 :
			case 4 :
			case 256 :
				{
				// Responses that are already expired or flagged no-cache are not stored.
				worthless = (meta.getExpiry().isExpired(now) || meta.getUserMetaData().getValue("no-cache") != null);
        
				if (!worthless)
					{
					Object rep = aResponse.getRepresentation();
					if (rep == null)
						rep = NULL_VALUE;
					item = new Item(rep, request.getRepresentationClass(), meta, request.getIdentifier(), requestType, mQueue);

					// store the item under the resolved scope (if known) and under the unresolved scope
					if (aPrimaryRequest != null)
						{
						// Sets how many levels are covered; e.g. primary scope depth 5 with
						// resolved scope 3 gives depth 2, so three levels are compared.
						int depth = aPrimaryRequest.getRequestScope().getDepth() - meta.getResolvedScope();
						Key key = new Key(aPrimaryRequest.getRequestScope(), depth, item);
						item.setResolvedKey(key);
						out = (Key) mTable.put(key, key);
						// Map.put keeps the original key object and only replaces its value, so
						// the old Key left in the table is repointed at the new item.
						if (out != null)
							{
							out.setItem(item);
							}
						if (mDebug)
							mLogger.logRaw(6, this, "PUT(r): " + key.toString());
						}
					int depth = request.getRequestScope().getDepth() - meta.getUnresolvedScope();
					Key key = new Key(request.getRequestScope(), depth, item);
					out = (Key) mTable.put(key, key);
					if (out != null)
						{
						out.setItem(item);
						}
					if (mDebug)
						mLogger.logRaw(6, this, "PUT(u): " + key.toString());
					}
				break;
				}
      
			case 2 :
			case 8 :
				{
				if (!worthless)
					{
					// Primary request is a cloned IRequest with Object.class as the represented class
					IRequest wildcardPrimary = RequestFactory.cloneWithRepresentationClass(aPrimaryRequest, Object.class);
					GetKey getKey;
					// Object.class makes the probe's suitability check accept items of any
					// representation class.
					getKey = new GetKey(wildcardPrimary);
					// Several keys can match one probe (different scopes, verbs or metadata), so
					// removal repeats until none is left. Each removed item is marked dead, so its
					// other keys are purged at the next recompute.
					while (true)
						{
						Key contextRemove = (Key) mTable.remove(getKey);
            
						if (contextRemove != null)
							{
							item = contextRemove.getItem();
							item.setDead();
							}
						else
							break;
						}
					if (mDebug)
						mLogger.logRaw(6, this, "PUT(d): " + getKey.toString());
					}
				break;
				}
			}
		}
  
	/**
	 * Adds another key for an item already stored under aResolved and expects that entry to be
	 * present; the depth is the scope depth minus the high-water mark.
	 */
	public void putAdditionalUnresolvedScope(IRequestScopeLevel aUnResolvedScope, int aHighwaterMark, IRequest aResolved)
		{
		GetKey getKey = new GetKey(aResolved);
		Key key = (Key) mTable.get(getKey);
		Item item = key.getItem();
		int depth = aUnResolvedScope.getDepth() - aHighwaterMark;
		Key newKey = new Key(aUnResolvedScope, depth, item);
		mTable.put(newKey, newKey);
		if (mDebug)
			mLogger.logRaw(6, this, "PUT(u): " + newKey.toString());
		}
  
	public IResponse get(IRequest aRequest)
		{
		IResponse result = null;
		int verb = aRequest.getVerb();

		// Only these verbs are served from the cache; every other call only counts toward the get
		// total.
		if ((verb == 1) || (verb == 256) || (verb == 4))
			{
			GetKey getKey = new GetKey(aRequest);
			Key key = (Key) mTable.get(getKey);

			if (key != null)
				{
				Item item = key.getItem();
				Key resolvedKey = item.getResolvedKey();
				
				IInternalResponseMeta meta = item.getMeta();
				long now = System.currentTimeMillis();
				// A hit needs unexpired metadata. When it was found through a key other than the
				// resolved one, the resolved key's spaces must also still be commissioned. An item put
				// without a primary request has no resolved key.
				if (!(meta.getExpiry().isExpired(now)) && ((resolvedKey == null || resolvedKey == key || !resolvedKey.isExpired())))
					{
					Object resource = item.getRepresentation();

					// A null here means the collector reclaimed a soft value, which counts as a
					// miss.
					if (resource != null)
						{
						item.increment();
						// A hit re-pins the value and raises its count, which lowers its index at
						// the next recompute.
						item.setHard();
						if (resource == NULL_VALUE)
							resource = null;

						// Compare the scope depth of this request with that under which the
						// rep was produced
						int expectedScope = aRequest.getRequestScope().getDepth() - key.getDepth();
            
						// If the unresolved value is different from that destined for this request
						// then we need to generate a new one in the meta.
						if (expectedScope != meta.getUnresolvedScope())
							{
							// e.g. request depth 4 and key depth 2 give 2; the meta is cloned with
							// that scope only when its unresolved scope differs.
							meta = IInternalResponseMeta.cloneWithScope(meta, expectedScope);
							}
						result = new ResponseImpl(aRequest, resource, meta);
            
						mHitCount++;
						}
					}
				}
			if (mDebug)
				mLogger.logRaw(6, this, "GET(" + (result != null) + "): " + getKey.toString());
			}
		mGetCount++;
		return result;
		}
  
	private int getFreeMemoryMb()
		{
		Runtime r = Runtime.getRuntime();
		// Shift binds looser than minus, so this is (max heap - used heap) >> 20, the heap still
		// available in MB.
		return (int)(r.maxMemory() - (r.totalMemory() - r.freeMemory()) >> 20); // convert to Mb
		}
  
	private void recompute(long aNow)
		{
		mDebug = mLogger.shouldLog(6, this);
		int freeMb = getFreeMemoryMb();
		// The index threshold scales with free heap; e.g. 100 MB free and mSoftThreshold 2000 give
		// 200000, above which hard items turn soft.
		mThreshold = freeMb * mSoftThreshold;
		
		int removed = 0;
		int soft = 0;
		int hard = 0;
		// Each pass rescans the whole table; update returns false for expired or dead items, which
		// are removed through the iterator.
		do
			{
			soft=0;
			hard = 0;
			for (Iterator i = mTable.keySet().iterator(); i.hasNext();)
				{
				Key key = (Key) i.next();
				Item item = key.getItem();
	
				// opportunistically do something about out-dated responses by default
				boolean exists = item.update(aNow, mThreshold);
				if (exists)
					{
					if (item.isSoft())
						soft++;
					else
						hard++;
					}
				else
					{
					i.remove();
					removed++;
					}
				}
			// Each extra pass halves the threshold, turning more items soft until the hard count
			// is at most mHardLimit.
			mThreshold /= 2;
			}
		while(hard > mHardLimit);

		float hardPercent = (hard / ((float) soft + (float) hard));
    
		float hitPercent = (float) mHitCount / mGetCount;
    
		// The counters reset so hit% reflects only the period since the last recompute.
		mGetCount = 0;
		mHitCount = 0;

		String message = "SoftScopeCache.recompute() freeHeap=" + freeMb + "Mb time=" + (System.currentTimeMillis() - aNow)
				+ " hard%=" + (int) (hardPercent * 100.0f) + " size=" + (soft + hard) + " removed=" + removed + " hit%="
				+ (int) (hitPercent * 100f);
    
		mLogger.logRaw(2, this, message);

		mStatus = "SoftScopeCache [size=" + (soft + hard) + " hit%=" + (int) (hitPercent * 100f) + " hard%="
				+ (int) (hardPercent * 100.0f) + "]";
		}
  
	public String toString()
		{
		return mStatus;
		}
  
	public String dumpXML()
		{
		StringBuffer sb = new StringBuffer(2048);

		long now = System.currentTimeMillis();

		sb.append("<softscopecache>");

		sb.append("<status>" + XMLUtils.escape(mStatus) + "</status>");

		// Groups keys by item so each item is written once with all its scopes.
		MultiMap item2keys = new MultiMap(128, 4); // MultiMap of Item -> Keys

		for (Iterator i = mTable.entrySet().iterator(); i.hasNext();)
			{
			Map.Entry entry = (Map.Entry) i.next();
			Key k = (Key) entry.getKey();
			Item item = k.getItem();
			item2keys.put(item, k);
			}

		for (Iterator i = item2keys.keyIterator(); i.hasNext();)
			{
			Item item = (Item) i.next();

			IInternalResponseMeta meta = item.getMeta();

			if (!meta.getExpiry().isExpired(now))
				{
				sb.append("<item>");

				sb.append("<id>" + XMLUtils.escape(item.getURI().toString()) + "</id>");

				String toString;
				String className;
				Object resource = item.getRepresentation();
				if (resource != null && resource != NULL_VALUE)
					{
					toString = item.getRepresentation().toString();
					if (toString.length() > 100)
						toString = toString.substring(0, 97) + "...";

					className = item.getRepresentation().getClass().getName();
					}
				else
					{
					toString = "<null>";
					className = toString;
					}

				sb.append("<tostring>" + XMLUtils.escape(toString) + "</tostring>");

				// getByHash finds the item again from this identity hash.
				sb.append("<hash>" + System.identityHashCode(item) + "</hash>");

				sb.append("<class>" + XMLUtils.escape(className) + "</class>");

				sb.append("<reqclass>" + XMLUtils.escape(item.getRequestedRepresentation().getName()) + "</reqclass>");

				sb.append("<index>" + item.getCacheIndex() + "</index>");

				sb.append("<cost>" + meta.getTotalCost() + "</cost>");

				sb.append("<hit>" + item.getCount() + "</hit>");

				sb.append("<soft>" + item.isSoft() + "</soft>");

				sb.append("<age>" + ((now - item.lastTouched()) / 1000) + "</age>");

				sb.append("<expiry>" + ExpiryFactory.toString(meta.getExpiry()) + "</expiry>");

				sb.append("<verb>" + RequestFactory.verbString(item.getVerb()) + "</verb>");

				IRequestResponseFields userMeta = meta.getUserMetaData();
				for (int j = 0; j < userMeta.size(); j++)
					{
					String key = userMeta.getKey(j);
					sb.append("<meta key='" + XMLUtils.escape(key) + "'>");
					sb.append(XMLUtils.escape(userMeta.getValue(j).toString()));
					sb.append("</meta>");
					}

				sb.append("<scopes>");

				List l = item2keys.get(item);
				Key resolvedKey = item.getResolvedKey();
				// The resolved scope, if any, is listed first and flagged, and the identity check
				// skips it in the remaining keys.
				if (resolvedKey != null)
					appendKey(sb, resolvedKey, true);
				for (Iterator j = l.iterator(); j.hasNext();)
					{
					Key k = (Key) j.next();
					if (k != resolvedKey)
						{
						appendKey(sb, k, false);
						}
					}
				sb.append("</scopes>");

				sb.append("</item>");
				}
			}
		sb.append("</softscopecache>");

		return sb.toString();
		}
  
	private void appendKey(StringBuffer sb, Key k, boolean aResolved)
		{
		if (aResolved)
			{
			sb.append("<scope resolved='true'>");
			}
		else
			{
			sb.append("<scope>");
			}

		IRequestScopeLevel rc = k.getScope();

		int n = 0;
		// Lists the depth+1 spaces the key compares, stopping early if the chain ends.
		while (n <= k.getDepth() && rc != null)
			{
			sb.append("<space>");
			sb.append(rc.getSpace().toString());
			sb.append("</space>");
			rc = rc.getParent();
			n++;
			}

		sb.append("</scope>");
		}
  
	/**
	 * Scans the table linearly for an item whose identity hash matches one printed by dumpXML; the
	 * response has no request, and the result is null if nothing matches.
	 */
	public IResponse getByHash(int aHash)
		{
		IResponse result = null;
		for (Iterator i = mTable.keySet().iterator(); i.hasNext() && result == null;)
			{
			Key k = (Key) i.next();
			if (System.identityHashCode(k.getItem()) == aHash)
				{
				Item item = k.getItem();
				Object rep = item.getRepresentation();
				result = new ResponseImpl(null, rep == NULL_VALUE ? null : rep, item.getMeta());
				}
			}
    
		return result;
		}
	
	public void clear()
		{
		mTable.clear();
		mHitCount = mGetCount = 0;
		// Restarts the countdown along with the hit statistics.
		mAccessCount.set(mRecomputePeriod);
		}
	}
