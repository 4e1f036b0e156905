/*
 * Tests the caches directly. Kernels come from temporary installs with given properties, and
 * requests are built in a two-level scope. Entries are put with a chosen verb, expiry and scope
 * dependency, then checked with get.
 */
package org.dorvitor.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.dorvitor.container.IRepresentationCache;
import org.dorvitor.container.impl.Kernel;
import org.dorvitor.container.impl.Space;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.ExpiryFactory;
import org.dorvitor.request.impl.MetaImpl;
import org.dorvitor.request.impl.RequestImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.request.impl.ResponseImpl;
import org.junit.Test;

import com.teldafen.dorvitor.cache.se.representation.SoftScopeCache;
import com.teldafen.dorvitor.cache.se.representation2.ConcurrentCache;
import com.teldafen.dorvitor.cache.se.resolution.ResolutionCache;

/** The caches' rules: verbs, expiry, scope depth, purge and cull. */
public class CacheRulesTest
	{
	/**
	 * The instance initializer commissions all three spaces; JUnit makes a new instance for each
	 * test, so each test gets fresh spaces.
	 */
	private final Space mA = new Space("urn:a", "1", null), mB = new Space("urn:b", "1", null), mC = new Space("urn:c", "1", null);

	{	mA.setCommissioned(true);
		mB.setCommissioned(true);
		mC.setCommissioned(true);
		}

	private static Kernel kernel(String... aProps) throws Exception
		{	return new Kernel(LauncherRun.install(aProps));
		}

	/** A request in space aInner over aOuter. */
	private static RequestImpl request(String aId, int aVerb, Space aInner, Space aOuter)
		{	IRequestScopeLevel scope = RequestScopeLevelImpl.createDurableScopeLevel(aInner, RequestScopeLevelImpl.createOrphanedRootScopeLevel(aOuter, null));
		return new RequestImpl(aId, aVerb, Object.class, scope);
		}

	private static void put(IRepresentationCache aCache, RequestImpl aRequest, int aDependsFrom, boolean aExpired)
		{	MetaImpl meta = new MetaImpl(aExpired ? ExpiryFactory.ALWAYS : ExpiryFactory.NEVER);
		// Both scope values take aDependsFrom. The asserts below show that 1 ties an entry to the
		// inner level only, while 0 ties it to both levels.
		meta.setScopes(aDependsFrom, aDependsFrom);
		aCache.put(new ResponseImpl(aRequest, "value of " + aRequest.getIdentifier(), meta), aRequest);
		}

	@Test
	public void softScopeCacheStoresSourceVerbsUnexpiredWithinScopeDepth() throws Exception
		{	SoftScopeCache cache = new SoftScopeCache(kernel());
		put(cache, request("x:sourced", IRequest.VERB_SOURCE, mA, mB), 1, false);
		put(cache, request("x:sunk", IRequest.VERB_SINK, mA, mB), 1, false);
		put(cache, request("x:expired", IRequest.VERB_SOURCE, mA, mB), 1, true);
		put(cache, request("x:deep", IRequest.VERB_SOURCE, mA, mB), 0, false);
		assertNotNull(cache.get(request("x:sourced", IRequest.VERB_SOURCE, mA, mB)));
		// Items put with a SINK verb or with ALWAYS expiry are not served back.
		assertNull(cache.get(request("x:sunk", IRequest.VERB_SINK, mA, mB)));
		assertNull(cache.get(request("x:expired", IRequest.VERB_SOURCE, mA, mB)));
		// depends on the inner level only: another outer level still hits
		assertNotNull(cache.get(request("x:sourced", IRequest.VERB_SOURCE, mA, mC)));
		// depends on both levels: another outer level misses
		assertNull(cache.get(request("x:deep", IRequest.VERB_SOURCE, mA, mC)));
		// x:deep still hits when both levels match, so the earlier miss came from the outer space
		// alone.
		assertNotNull(cache.get(request("x:deep", IRequest.VERB_SOURCE, mA, mB)));
		}

	@Test
	public void softScopeCacheEvictsOnSinkAndServesItemsPutWithoutPrimary() throws Exception
		{	SoftScopeCache cache = new SoftScopeCache(kernel());
		put(cache, request("x:one", IRequest.VERB_SOURCE, mA, mB), 1, false);
		// A SINK for an identifier already cached evicts the sourced entry.
		put(cache, request("x:one", IRequest.VERB_SINK, mA, mB), 1, false);
		assertNull(cache.get(request("x:one", IRequest.VERB_SOURCE, mA, mB)));
		RequestImpl bare = request("x:bare", IRequest.VERB_SOURCE, mA, mB);
		MetaImpl meta = new MetaImpl(ExpiryFactory.NEVER);
		meta.setScopes(1, 1);
		// Put with a null request argument, the entry is still served for the same request and
		// listed in the dump.
		cache.put(new ResponseImpl(bare, "bare value", meta), null);
		assertNotNull(cache.get(bare));
		assertTrue(cache.dumpXML().contains("<id>x:bare</id>"));
		}

	@Test
	public void concurrentCacheEvictsOnSinkAndCulls() throws Exception
		{	Kernel k = kernel("se.concurrentcache.maxsize=2", "se.concurrentcache.cull%=50");
		ConcurrentCache cache = new ConcurrentCache(k);
		k.addConfigurationListener(cache);
		put(cache, request("x:one", IRequest.VERB_SOURCE, mA, mB), 1, false);
		put(cache, request("x:one", IRequest.VERB_SINK, mA, mB), 1, false);
		// The SINK removed x:one before the sizes are checked, so the three puts that follow are
		// the only items.
		assertNull(cache.get(request("x:one", IRequest.VERB_SOURCE, mA, mB)));
		put(cache, request("x:one", IRequest.VERB_SOURCE, mA, mB), 1, false);
		put(cache, request("x:two", IRequest.VERB_SOURCE, mA, mB), 1, false);
		put(cache, request("x:three", IRequest.VERB_SOURCE, mA, mB), 1, false);
		assertEquals(2, cache.getState().getNodes("/cache/item").size());
		}

	@Test
	public void resolutionCachePurgesOlderHalf() throws Exception
		{	Kernel k = kernel("se.resolutioncache.size=2");
		ResolutionCache cache = new ResolutionCache(k);
		k.addConfigurationListener(cache);
		for (String id : new String[] {"x:1", "x:2", "x:3"})
			{	cache.putResolution(request(id, IRequest.VERB_SOURCE, mA, mB), 0, null);
			Thread.sleep(20);
			}
		assertNull(cache.getResolution(request("x:1", IRequest.VERB_SOURCE, mA, mB)));
		assertNotNull(cache.getResolution(request("x:3", IRequest.VERB_SOURCE, mA, mB)));
		// A cached resolution is kept per verb: x:3 resolved for SOURCE misses for TRANSREPT.
		assertNull(cache.getResolution(request("x:3", IRequest.VERB_TRANSREPT, mA, mB)));
		}
	}
