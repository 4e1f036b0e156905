/*
 * Serves stored responses back for repeated requests and keeps the stored set within a size and
 * heap budget. put builds an Entry from a response, records the scope spaces it may be served
 * from, replaces any entry the same request would already find, then culls when a limit is passed.
 * get looks up by identifier, picks the first entry whose verb, class and one recorded scope all
 * fit, drops it if expired, and rebuilds a response for the caller's scope. mTable and mSize are
 * shared by all callers and must change together, so every insertion or removal adjusts mSize.
 */
package com.teldafen.dorvitor.cache.se.representation2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.IRepresentationCache;
import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.container.config.IConfigurationListener;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.IResponse;
import org.dorvitor.request.impl.ExpiryFactory;
import org.dorvitor.request.impl.RequestFactory;
import org.dorvitor.request.impl.ResponseImpl;
import org.dorvitor.scheduler.IInternalResponseMeta;

/**
 * The kernel's representation cache. Entries are held by identifier; each keeps the spaces of the
 * scope levels its response depends on, under its resolved scope and every unresolved scope it
 * was requested from. Verbs 1, 4 and 256 are stored and served; verbs 2 and 8 evict every entry of
 * their identifier. Past se.concurrentcache.maxsize entries, or with less free heap than
 * se.concurrentcache.headroomMb, the least valuable se.concurrentcache.cull% are dropped.
 */
public class ConcurrentCache implements IRepresentationCache, IConfigurationListener
	{
	/**
	 * Set by each constructor call, so getInstance returns the most recently built cache, or null
	 * before any is built.
	 */
	private static ConcurrentCache sInstance;

	/**
	 * Several entries may share an identifier when they differ by verb, class or scope. The lists
	 * are copy-on-write so find, get and entries can iterate them while other threads add or
	 * remove.
	 */
	private final Map<String, List<Entry>> mTable = new ConcurrentHashMap<String, List<Entry>>(1024);
	/**
	 * Count across all lists, kept apart so put can test the limit without walking the table; it
	 * is changed on every add and real removal.
	 */
	private final AtomicInteger mSize = new AtomicInteger();
	/**
	 * These defaults equal the fallbacks in configurationChanged, which replaces them; a lowered
	 * maximum takes effect only at the next put.
	 */
	private int mMaxSize = 1000;
	private int mHeadroomMb = 0;
	private int mCullPercent = 25;
	/**
	 * mGets counts get calls with a servable verb, mHits those answered from the cache; hitPercent
	 * is their ratio.
	 */
	private int mGets, mHits;
	/**
	 * Highest and lowest size since the last getStatistics call, which resets both to the current
	 * size.
	 */
	private int mPeak, mTrough;
	/**
	 * Text from the last cull, shown by getState.
	 */
	private String mStatus = "";

	public ConcurrentCache(IKernel aKernel)
		{
		sInstance = this;
		}

	public static ConcurrentCache getInstance()
		{
		return sInstance;
		}

	public void configurationChanged(IConfiguration aConfiguration)
		{
		// The second argument is the value used when the key gives none.
		mMaxSize = aConfiguration.getInt("se.concurrentcache.maxsize", 1000);
		mHeadroomMb = aConfiguration.getInt("se.concurrentcache.headroomMb", 0);
		mCullPercent = aConfiguration.getInt("se.concurrentcache.cull%", 25);
		}

	/** One cached response. */
	private static class Entry
		{
		/**
		 * Also the key of mTable, which remove uses to find the entry's list again.
		 */
		final String mId;
		final int mVerb;
		/**
		 * mRequested is the class first asked for, mActual the class actually returned; suits
		 * accepts a request that fits either.
		 */
		final Class mRequested, mActual;
		final Object mRepresentation;
		final IInternalResponseMeta mMeta;
		/**
		 * Each array holds spaces innermost first; an entry is served to any scope whose innermost
		 * levels are one of these arrays. Copy-on-write because putAdditionalUnresolvedScope
		 * appends while get may be iterating.
		 */
		final List<Object[]> mScopes = new CopyOnWriteArrayList<Object[]>();
		/**
		 * Creation time, used for age in value and in getState.
		 */
		final long mCreated = System.currentTimeMillis();
		/**
		 * Raised by each hit in get; more hits raise the entry's cull value.
		 */
		volatile int mHits;

		Entry(IRequest aRequest, Object aRepresentation, IInternalResponseMeta aMeta)
			{
			mId = aRequest.getIdentifier().toString();
			mVerb = aRequest.getVerb();
			mRequested = aRequest.getRepresentationClass();
			// A null representation is recorded as Object so suits and getState still have a class
			// to use.
			mActual = aRepresentation == null ? Object.class : aRepresentation.getClass();
			mRepresentation = aRepresentation;
			mMeta = aMeta;
			}

		boolean suits(IRequest aRequest)
			{
			Class c = aRequest.getRepresentationClass();
			// The verb must be equal and the asked class a supertype of either recorded class.
			// Example: stored for Object with a String result, a later request for CharSequence
			// fits through mActual, one for Integer fits neither.
			return mVerb == aRequest.getVerb() && (c.isAssignableFrom(mRequested) || c.isAssignableFrom(mActual));
			}

		/** Value for culling: cost times hits over age. */
		double value(long aNow)
			{
			// The +1 terms keep a zero cost or zero hits from zeroing the value and a zero age
			// from dividing by zero. Example: cost 99, 4 hits, age 999 ms gives 100*5/1000 = 0.5;
			// a new entry with cost 0 gives 1. Lower values are culled first.
			return (mMeta.getTotalCost() + 1.0) * (mHits + 1) / (1 + aNow - mCreated);
			}
		}

	/** The spaces of the levels from the innermost down to the given depth. */
	private static Object[] spaces(IRequestScopeLevel aScope, int aDepth)
		{
		List<Object> l = new ArrayList<Object>();
		// Walks parents while their depth is at least aDepth. When each parent is one shallower, a
		// scope at depth 3 with aDepth 1 gives three spaces; an aDepth above the scope's depth
		// gives an empty array.
		for (IRequestScopeLevel s = aScope; s != null && s.getDepth() >= aDepth; s = s.getParent()) l.add(s.getSpace());
		return l.toArray();
		}

	/** Whether the innermost levels of the scope are these spaces. */
	private static boolean matches(IRequestScopeLevel aScope, Object[] aSpaces)
		{
		IRequestScopeLevel s = aScope;
		for (Object space : aSpaces)
			{
			// Spaces are compared by identity, so equal but distinct space objects do not match; a
			// scope shorter than the array fails.
			if (s == null || s.getSpace() != space) return false;
			s = s.getParent();
			}
		// An empty array matches every scope, and a longer scope is compared only on its innermost
		// levels.
		return true;
		}

	/**
	 * Returns the first entry in list order that suits and has a matching scope; expiry is not
	 * checked here but in get.
	 */
	private Entry find(IRequest aRequest)
		{
		List<Entry> l = mTable.get(aRequest.getIdentifier().toString());
		if (l != null)
			{
			for (Entry e : l)
				{
				if (e.suits(aRequest))
					{
					for (Object[] scope : e.mScopes) if (matches(aRequest.getRequestScope(), scope)) return e;
					}
				}
			}
		return null;
		}

	public IResponse get(IRequest aRequest)
		{
		int verb = aRequest.getVerb();
		// Other verbs are neither served nor counted in mGets.
		if (verb != 1 && verb != 4 && verb != 256) return null;
		mGets++;
		Entry e = find(aRequest);
		if (e == null) return null;
		// An expired entry is removed at lookup and treated as a miss.
		if (e.mMeta.getExpiry().isExpired(System.currentTimeMillis()))
			{
			remove(e);
			return null;
			}
		e.mHits++;
		mHits++;
		// find already matched one scope array of this entry, so the loop below finds one too.
		int depth = aRequest.getRequestScope().getDepth();
		IInternalResponseMeta meta = e.mMeta;
		for (Object[] scope : e.mScopes)
			{
			if (matches(aRequest.getRequestScope(), scope))
				{
				// depth - length + 1 is the depth of the outermost matched level; with the request
				// at depth 5 and a three-space match the clone gets 3.
				meta = IInternalResponseMeta.cloneWithScope(meta, depth - scope.length + 1);
				break;
				}
			}
		return new ResponseImpl(aRequest, e.mRepresentation, meta);
		}

	public void put(IResponse aResponse, IRequest aResolvedRequest)
		{
		IRequest request = aResponse.getRequest();
		IInternalResponseMeta meta = (IInternalResponseMeta) aResponse.getMeta();
		switch (request.getVerb())
			{
			case 1:
			case 4:
			case 256:
				// A response already expired, or whose user metadata has a no-cache value, is not
				// stored.
				if (meta.getExpiry().isExpired(System.currentTimeMillis()) || meta.getUserMetaData().getValue("no-cache") != null) return;
				Entry e = new Entry(request, aResponse.getRepresentation(), meta);
				// Two arrays: the resolved request's levels down to the resolved-scope depth, and
				// the original request's levels down to the unresolved depth, so a later request
				// from either scope finds this entry.
				e.mScopes.add(spaces(aResolvedRequest.getRequestScope(), meta.getResolvedScope()));
				e.mScopes.add(spaces(request.getRequestScope(), meta.getUnresolvedScope()));
				// Looked up before the new entry is added, so an older entry this request would
				// find is replaced rather than left to shadow the new one, which find would reach
				// later in list order.
				Entry old = find(request);
				if (old != null) remove(old);
				// computeIfAbsent creates the list once even when two puts of one identifier race.
				mTable.computeIfAbsent(e.mId, k -> new CopyOnWriteArrayList<Entry>()).add(e);
				int size = mSize.incrementAndGet();
				if (size > mPeak) mPeak = size;
				// Culls when strictly over the maximum or when free heap falls below the headroom;
				// at 1000 maximum the 1001st put triggers it.
				if (size > mMaxSize || freeHeapMb() < mHeadroomMb) cull();
				break;
			case 2:
			case 8:
				// Drops every entry of the identifier, whatever its verb, class or scope, and
				// subtracts the whole list's size.
				List<Entry> l = mTable.remove(request.getIdentifier().toString());
				if (l != null) mSize.addAndGet(-l.size());
				trough();
				break;
			default:
				break;
			}
		}

	/**
	 * Gives the entry the resolved request finds one more array, from aUnresolvedScope down to
	 * aHighwaterMark, so a later request from that scope is found directly; does nothing when no
	 * entry is found.
	 */
	public void putAdditionalUnresolvedScope(IRequestScopeLevel aUnresolvedScope, int aHighwaterMark, IRequest aResolved)
		{
		Entry e = find(aResolved);
		if (e != null) e.mScopes.add(spaces(aUnresolvedScope, aHighwaterMark));
		}

	private void remove(Entry aEntry)
		{
		List<Entry> l = mTable.get(aEntry.mId);
		// Size is lowered only when this call removed the entry, so two callers removing the same
		// entry count it once.
		if (l != null && l.remove(aEntry))
			{
			mSize.decrementAndGet();
			// The two-argument remove drops the mapping only if it still holds this very list.
			if (l.isEmpty()) mTable.remove(aEntry.mId, l);
			}
		trough();
		}

	private void trough()
		{
		// Only ever lowers the trough.
		if (mSize.get() < mTrough) mTrough = mSize.get();
		}

	private static long freeHeapMb()
		{
		Runtime r = Runtime.getRuntime();
		// Maximum heap minus heap in use, shifted right 20 bits to whole MiB; 512 MiB maximum with
		// 400 MiB used gives 112.
		return (r.maxMemory() - (r.totalMemory() - r.freeMemory())) >> 20;
		}

	private List<Entry> entries()
		{
		List<Entry> all = new ArrayList<Entry>();
		// A snapshot: each list is read as one consistent copy, but lists may change between one
		// and the next.
		for (Collection<Entry> l : mTable.values()) all.addAll(l);
		return all;
		}

	/** Drops the cull percentage of entries of least value, expired ones first. */
	private synchronized void cull()
		{
		final long now = System.currentTimeMillis();
		List<Entry> all = entries();
		// At least one entry is dropped; 1000 entries at 25 give 250, 3 entries at 25 give 0 and
		// so 1.
		int count = Math.max(1, all.size() * mCullPercent / 100);
		all.sort((a, b) -> {
			// Both expiry tests and values use the same now, so the ordering stays consistent
			// during the sort.
			boolean ea = a.mMeta.getExpiry().isExpired(now), eb = b.mMeta.getExpiry().isExpired(now);
			if (ea != eb) return ea ? -1 : 1;
			return Double.compare(a.value(now), b.value(now));
		});
		// An entry another thread removed first still uses up one of the count.
		for (int i = 0; i < count && i < all.size(); i++) remove(all.get(i));
		// Records the planned count, not how many removals took effect.
		mStatus = "culled " + count + " at " + now;
		}

	/** Sizes since the last call (peak and trough then restart from the current size) and hit rate. */
	public synchronized IHDSNode getStatistics()
		{
		HDSBuilder b = new HDSBuilder();
		b.pushNode("cache");
		b.addNode("peakSize", Integer.valueOf(mPeak));
		b.addNode("troughSize", Integer.valueOf(mTrough));
		b.addNode("cacheSize", Integer.valueOf(mSize.get()));
		b.addNode("hitPercent", Integer.valueOf(hitPercent()));
		b.popNode();
		// Resets peak and trough so the next call reports only what happened after this one.
		mPeak = mTrough = mSize.get();
		return b.getRoot();
		}

	private int hitPercent()
		{
		// Integer division truncates: 2 hits in 3 gets give 66.
		return mGets == 0 ? 0 : mHits * 100 / mGets;
		}

	/** One item row per entry, with the hit rate and status. */
	public IHDSNode getState()
		{
		long now = System.currentTimeMillis();
		HDSBuilder b = new HDSBuilder();
		b.pushNode("cache");
		for (Entry e : entries())
			{
			b.pushNode("item");
			b.addNode("id", e.mId);
			// getByHash searches by this value; identity hashes need not be unique, so it returns
			// the first match.
			b.addNode("hash", Integer.valueOf(System.identityHashCode(e)));
			b.addNode("verb", RequestFactory.verbString(e.mVerb));
			b.addNode("class", e.mActual.getName());
			b.addNode("cost", Long.valueOf(e.mMeta.getTotalCost()));
			b.addNode("hits", Integer.valueOf(e.mHits));
			// Age in whole seconds, truncated.
			b.addNode("age", Long.valueOf((now - e.mCreated) / 1000));
			b.addNode("expiry", ExpiryFactory.toString(e.mMeta.getExpiry()));
			b.addNode("scopes", Integer.valueOf(e.mScopes.size()));
			b.popNode();
			}
		b.addNode("hitPercent", Integer.valueOf(hitPercent()));
		b.addNode("status", "ConcurrentCache [size=" + mSize.get() + " hits=" + mHits + " gets=" + mGets + "] " + mStatus);
		b.popNode();
		return b.getRoot();
		}

	/** The entry whose hash getState shows, with no request attached; null when there is none. */
	public IResponse getByHash(int aHash)
		{
		for (Entry e : entries())
			{
			// Built with a null request and no hit counted, unlike get.
			if (System.identityHashCode(e) == aHash) return new ResponseImpl(null, e.mRepresentation, e.mMeta);
			}
		return null;
		}

	public void clear()
		{
		// Empties the table and zeroes size and both counters; peak is kept and trough drops to 0.
		mTable.clear();
		mSize.set(0);
		mGets = mHits = 0;
		trough();
		}
	}
