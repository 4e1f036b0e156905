/*
 * Keeps a bounded cache that maps requests to their resolutions, held in a concurrent map. Each
 * ResolutionKey is stored as both key and value, and lookups use a GetKey built from the incoming
 * request. Writes past the configured size trigger a purge that evicts the entries used longest
 * ago, and only one thread runs it at a time. A static field exposes the most recently constructed
 * cache. Hit and get counters, together with per-entry details, can be dumped as XML.
 */
package com.teldafen.dorvitor.cache.se.resolution;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.IResolutionCache;
import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.container.config.IConfigurationListener;
import org.dorvitor.request.IRequest;
import org.dorvitor.urii.IResolution;
import org.dorvitor.util.Utils;
import org.dorvitor.util.XMLUtils;

public class ResolutionCache
    implements IResolutionCache, IConfigurationListener
    {
    public ResolutionCache(IKernel aKernel)
        {
        // Storing the key as its own value lets get() with a GetKey return the full ResolutionKey,
        // which holds the resolution.
        mResolutionTable = new ConcurrentHashMap(1024);
        // True means no purge is running; a thread claims the purge by flipping it to false.
        mPurgeLock = new AtomicBoolean(true);
        mKernel=aKernel;
        // Each construction replaces the shared instance, so getInstance returns the latest cache,
        // or null after removeInstance.
        sInstance = this;
        }

    public static IResolutionCache getInstance()
        {
        return sInstance;
        }

    public static void removeInstance()
        {
        sInstance = null;
        }

    /**
     * A size of zero or less disables both caching and lookups; the field starts at 0 until
     * configuration sets it.
     */
    public void setMaxSize(int aSize)
        {
        mMaxSize = aSize;
        }

    public void putResolution(IRequest aUnresolved, int aUnresolvedScope, IResolution aResolution)
        {
        int requestType = aUnresolved.getVerb();
        // requests with verb 32 are never cached
        if (requestType != 32 && mMaxSize > 0)
            {
            long now = mKernel.getTimer().getApproximateTime();
            ResolutionKey key = new ResolutionKey(aUnresolved, aUnresolvedScope, aResolution, now);
            mResolutionTable.put(key, key);
            if (mResolutionTable.size() > mMaxSize)
                {
                // Only the thread that wins this swap purges, and concurrent writers skip purging,
                // so the map can briefly exceed the limit.
                if (mPurgeLock.compareAndSet(true,false))
                    {
                    purge();
                    mPurgeLock.set(true);
                    }
                }
            }
        }

    /**
     * Returns null when caching is off, the verb is 32 or there is no entry; otherwise returns the
     * resolution and the request scope depth minus the cached resolve depth, e.g. 5 − 3 = 2.
     */
    public Object[] getResolution(IRequest aUnresolved)
        {
        Object[] result = null;

        int requestType = aUnresolved.getVerb();
        if (requestType != 32 && mMaxSize > 0)
            {
            GetKey getKey = new GetKey(aUnresolved);
            ResolutionKey key = (ResolutionKey) mResolutionTable.get(getKey);
            if (key != null)
                {
                long now = mKernel.getTimer().getApproximateTime();
                result = new Object[2];
                result[0] = key.getResolution(aUnresolved, now);
                int r = aUnresolved.getRequestScope().getDepth();
                int c = key.getResolveDepth();
                result[1] = r - c;
                mHitCount++;
                }
            }
        // Counted on every call, including misses and skipped verbs, so the hit ratio is hits
        // divided by all calls.
        mGetCount++;
        return result;
        }

    /**
     * Example: now=1000 and last uses at 400, 800 and 900 give ages of 600, 200 and 100, an
     * average of 300 and a threshold of 1000 − 450 = 550, so only the entry at 400 is removed.
     */
    private synchronized void purge()
        {
        if (mResolutionTable.size() < mMaxSize) return; //already below the limit, nothing to purge

        long oldest = Long.MAX_VALUE;
        long avgAge = 0;
        long now = System.currentTimeMillis();
        int count=0;
        Iterator keyIterator = mResolutionTable.keySet().iterator();
        while (keyIterator.hasNext())
            {
            ResolutionKey key = (ResolutionKey) keyIterator.next();
            long lru = key.getLRU();
            if (lru < oldest) oldest = lru;
            long age = now - lru;
            avgAge += age;
            count++;
            }
        avgAge /= count;
        oldest = now - oldest;
        // evict entries last used before the midpoint of the oldest and the average age
        long threshold = now - ((oldest + avgAge)/2);
        count=0;

        Iterator removeIterator = mResolutionTable.keySet().iterator();
        while (removeIterator.hasNext())
            {
            ResolutionKey key = (ResolutionKey) removeIterator.next();
            long lru = key.getLRU();
            // The comparison is strict, so when every entry shares one last-use time the threshold
            // equals that time and nothing is evicted.
            if (lru < threshold)
                {
                removeIterator.remove();
                count++;
                }
            }

        // Reset counters
        mGetCount = 0;
        mHitCount = 0;
        }

	public String dumpXML() throws IOException
		{
        StringWriter sw = new StringWriter(1024);
        sw.append("<cache>");
            XMLUtils.writeElement(sw, "gets", Integer.toString(mGetCount), 0);
            XMLUtils.writeElement(sw, "hits", Integer.toString(mHitCount), 0);
            XMLUtils.writeElement(sw, "size", Integer.toString(mResolutionTable.size()), 0);

            long now = System.currentTimeMillis();
            Iterator keyIterator = mResolutionTable.keySet().iterator();
            while (keyIterator.hasNext())
                {
                sw.append("<item>");
                ResolutionKey key = (ResolutionKey) keyIterator.next();
                XMLUtils.writeElement(sw, "id", key.getIdentifier(), 0);
                // Written as the age in milliseconds since the entry was last used, not as a
                // timestamp.
                XMLUtils.writeElement(sw, "lru", Long.toString(now - key.getLRU()), 0);
                XMLUtils.writeElement(sw, "scope", Utils.arrayToString(key.getUnresolvedScope(), 128), 0);
                XMLUtils.writeElement(sw, "transform", Utils.arrayToString(key.getTransform(), 128), 0);
                XMLUtils.writeElement(sw, "endpoint", key.getEndpoint().getClass().getName(), 0);
                sw.append("</item>");
                }
        sw.append("</cache>");
        return sw.toString();
		}

	public void configurationChanged(IConfiguration aConfiguration)
		{
		// Falls back to 100 entries when the setting is absent.
		int resolutionCacheSize = aConfiguration.getInt("se.resolutioncache.size", 100);
		setMaxSize(resolutionCacheSize);
		}

	public void clear()
		{
		// Leaves the get and hit counters untouched.
		mResolutionTable.clear();
		}

	private int mMaxSize;
    private Map mResolutionTable;
    private int mGetCount;
    private int mHitCount;
    private AtomicBoolean mPurgeLock;
    private IKernel mKernel;
    private static ResolutionCache sInstance;
	}
