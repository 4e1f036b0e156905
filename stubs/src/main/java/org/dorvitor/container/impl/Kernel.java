/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.container.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.ILogger;
import org.dorvitor.container.IRepresentationCache;
import org.dorvitor.container.IResolutionCache;
import org.dorvitor.container.ITimer;
import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.container.config.IConfigurationListener;
import org.dorvitor.layer0.boot.ModuleManager;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFContextImpl;
import org.dorvitor.layer0.nkf.impl.NKFRequestReadOnlyImpl;
import org.dorvitor.layer0.nkf.impl.NKFResponseImpl;
import org.dorvitor.layer0.nkf.impl.ParametersImpl;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.urii.ValueSpace;
import org.dorvitor.layer0.util.OrderedCheapMultiStringMap;
import org.dorvitor.module.standard.endpoint.ConfiguredEndpointImpl;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.IResponse;
import org.dorvitor.request.impl.ExpiryFactory;
import org.dorvitor.request.impl.MetaImpl;
import org.dorvitor.request.impl.RequestImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.request.impl.ResponseImpl;
import org.dorvitor.scheduler.IInternalResponseMeta;
import org.dorvitor.scheduler.Scheduler;
import org.dorvitor.scheduler.SubrequestError;
import org.dorvitor.scheduler.SubrequestException;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.ISpaceWithIdentity;
import org.dorvitor.urii.impl.DorviTorException;

/**
 * The stand-in kernel: resolves each request through its scope (caches around it), invokes the
 * endpoint, and transrepts the result to the requested class.
 */
public class Kernel implements IKernel
	{
	private final File mInstall;
	private final Configuration mConfig;
	private final Logger mLogger;
	private final Scheduler mScheduler = new Scheduler();
	private final List<IConfigurationListener> mListeners = new CopyOnWriteArrayList<>();
	private final List<org.dorvitor.container.ISpaceListener> mSpaceListeners = new CopyOnWriteArrayList<>();
	private final List<ISpaceWithIdentity> mSpaces = new CopyOnWriteArrayList<>();
	private final Space mHostSpace = new Space("urn:dorvitor:host", "1.0.0", null);
	private final Space mKernelSpace = new Space("urn:dorvitor:kernel", "1.0.0", null);
	private final IRequestScopeLevel mRootScope = RequestScopeLevelImpl.createOrphanedRootScopeLevel(mHostSpace, null);
	private final long mStart = System.currentTimeMillis();
	private IRepresentationCache mRepCache;
	private IResolutionCache mResCache;
	private ModuleManager mModuleManager;
	/** Filled by the launcher: the web front's request parameters, and the redirect sunk to it. */
	public org.dorvitor.layer0.representation.IHDSNode mHttpParams = new HDSBuilder().getRoot();
	public Object mRedirect;
	private Object mStatistics;

	public Kernel(File aInstall) throws Exception
		{	mInstall = aInstall.getCanonicalFile();
		mConfig = new Configuration(this, new File(mInstall, "etc/kernel.properties"));
		mLogger = new Logger(new File(mInstall, "log/kernel.log"));
		mHostSpace.setCommissioned(true);
		mKernelSpace.setCommissioned(true);
		KernelResources res = new KernelResources(this);
		res.bind(this, mKernelSpace, "dorvitor:kernelResources", res.grammar(), null);
		mKernelSpace.addElement(new Element("dorvitor:kernelResources", res.grammar(), res, null));
		ValueSpace.setKernel(this);
		}

	/** Creates the caches named in the configuration, then adds the system part and syncs. */
	public void boot() throws Exception
		{	mRepCache = (IRepresentationCache) create(mConfig.getString("dorvitor.cache.representation"));
		mResCache = (IResolutionCache) create(mConfig.getString("dorvitor.cache.resolution"));
		mModuleManager = new ModuleManager(this);
		mModuleManager.addModule(mInstall.toURI().resolve(mConfig.getString("dorvitor.system.module")), 1);
		mModuleManager.sync();
		}

	private Object create(String aClass) throws Exception
		{	Object o = Class.forName(aClass).getConstructor(IKernel.class).newInstance(this);
		if (o instanceof IConfigurationListener) addConfigurationListener((IConfigurationListener) o);
		return o;
		}

	public void shutdown()
		{	if (mModuleManager != null) mModuleManager.shutdown();
		}

	public File getInstallDir() { return mInstall; }
	public ILogger getLogger() { return mLogger; }
	public IConfiguration getConfiguration() { return mConfig; }
	public Configuration getConfigurationImpl() { return mConfig; }
	public Scheduler getScheduler() { return mScheduler; }
	public IRepresentationCache getRepresentationCache() { return mRepCache; }
	public IResolutionCache getResolutionCache() { return mResCache; }
	public IRequestScopeLevel getRootScope() { return mRootScope; }
	public long getStartTime() { return mStart; }
	public boolean inDebug() { return mConfig.getBoolean("dorvitor.debug", false); }
	public ITimer getTimer() { return System::currentTimeMillis; }

	public void addConfigurationListener(IConfigurationListener aListener)
		{	mListeners.add(aListener);
		aListener.configurationChanged(mConfig);
		}

	public void removeConfigurationListener(IConfigurationListener aListener) { mListeners.remove(aListener); }

	public void addSpaceListener(org.dorvitor.container.ISpaceListener aListener) { mSpaceListeners.add(aListener); }

	void fireConfigurationChanged()
		{	for (IConfigurationListener l : mListeners) l.configurationChanged(mConfig);
		}

	/** Registers or removes a module's public space; the host space imports every registered one. */
	public void setPublicSpace(ISpaceWithIdentity aSpace, boolean aRegistered)
		{	if (aRegistered) mSpaces.add(aSpace);
		else mSpaces.remove(aSpace);
		mHostSpace.mImports.clear();
		for (ISpaceWithIdentity s : mSpaces) mHostSpace.mImports.add(s.getIdentifier().toString());
		for (org.dorvitor.container.ISpaceListener l : mSpaceListeners) l.spaceChanged();
		}

	public ISpaceWithIdentity getSpace(IIdentifier aId, Object aMin, Object aMax)
		{	for (ISpaceWithIdentity s : mSpaces)
			{	if (s.getIdentifier().toString().equals(aId.toString()) && (aMin == null || s.getVersion().compareTo(aMin.toString()) >= 0)
					&& (aMax == null || s.getVersion().compareTo(aMax.toString()) <= 0)) return s;
			}
		return null;
		}

	public java.util.Iterator<ISpaceWithIdentity> getSpaces() { return mSpaces.iterator(); }

	private ISpace spaceById(String aId)
		{	for (ISpaceWithIdentity s : mSpaces) if (s.getIdentifier().toString().equals(aId)) return s;
		return null;
		}

	/** Finds an element in the space or, depth first, in what it imports. */
	private Resolution search(ISpace aSpace, RequestImpl aRequest, Set<ISpace> aVisited, List<Object> aPath)
		{	if (aSpace == null || !aVisited.add(aSpace) || !(aSpace instanceof Space)) return null;
		Space s = (Space) aSpace;
		aPath.add(s);
		String id = aRequest.getIdentifier().toString();
		for (Element e : s.mElements)
			{	if (e.mEndpoint instanceof ConfiguredEndpointImpl)
				{	ConfiguredEndpointImpl c = (ConfiguredEndpointImpl) e.mEndpoint;
				String eid;
				try
					{	eid = c.resolve(aRequest);
					}
				catch (Exception ex)
					{	eid = null;
					}
				if (eid != null) return new Resolution(new Element(eid, c.grammarFor(eid), c, e.mParams), s, aPath.toArray());
				continue;
				}
			boolean meta = aRequest.getVerb() == IRequest.VERB_META && e.mId.toString().equals(id);
			if (meta || (e.mGrammar != null && (e.mEndpoint.getSupportedVerbs() & aRequest.getVerb()) != 0 && e.mGrammar.matches(id)))
				{	return new Resolution(e, s, aPath.toArray());
				}
			}
		if (aRequest.getVerb() == IRequest.VERB_META && id.isEmpty())
			{	return new Resolution(new Element("", null, new SpaceMetaEndpoint(s), null), s, aPath.toArray());
			}
		for (String imp : s.mImports)
			{	Resolution r = search(spaceById(imp), aRequest, aVisited, aPath);
			if (r != null) return r;
			}
		aPath.remove(aPath.size() - 1);
		return null;
		}

	/** {resolution, depth of the scope level where it was found}. */
	private Object[] resolve(RequestImpl aRequest) throws NKFException
		{	Object[] cached = mResCache == null ? null : mResCache.getResolution(aRequest);
		if (cached != null) return cached;
		Set<ISpace> visited = new HashSet<>();
		Resolution found = null;
		IRequestScopeLevel level = aRequest.getRequestScope();
		for (; level != null && found == null; level = level.getParent())
			{	found = search(level.getSpace(), aRequest, visited, new ArrayList<>());
			if (found != null) break;
			}
		int depth = level == null ? 0 : level.getDepth();
		if (found == null) found = search(mKernelSpace, aRequest, visited, new ArrayList<>());
		if (found == null)
			{	throw new NKFException("RequestResolutionException", "Request Resolution Failure: " + aRequest + " in scope " + aRequest.getRequestScope());
			}
		if (mResCache != null) mResCache.putResolution(aRequest, depth, found);
		return new Object[] {found, depth};
		}

	/** Issues a request: cache, resolution, endpoint, transreption. */
	public IResponse issue(RequestImpl aRequest) throws DorviTorException
		{	if (Thread.currentThread().isInterrupted()) throw new NKFException("RequestKilled", "request was killed");
		if (aRequest.getVerb() == IRequest.VERB_TRANSREPT)
			{	return new ResponseImpl(aRequest, transrept(aRequest.mPrimary, aRequest.getRepresentationClass(), aRequest.getRequestScope(), aRequest.getIdentifier().toString()), new MetaImpl());
			}
		boolean cacheable = aRequest.mPrimary == null && mRepCache != null;
		IResponse hit = cacheable ? mRepCache.get(aRequest) : null;
		if (hit != null) return convert(hit, aRequest);
		Object[] res = resolve(aRequest);
		Resolution resolution = (Resolution) res[0];
		int depth = (Integer) res[1];
		RequestImpl resolved = aRequest.copy();
		IRequestScopeLevel at = RequestScopeLevelImpl.atDepth(aRequest.getRequestScope(), depth);
		if (at == null) at = mRootScope;
		resolved.mScope = at.getSpace() == resolution.mSpace ? at : RequestScopeLevelImpl.createDurableScopeLevel(resolution.mSpace, at);
		resolved.mRequestorScope = aRequest.getRequestScope();
		resolved.mElementId = resolution.mElement.mId.toString();
		if (resolution.mElement.mGrammar != null)
			{	try
				{	resolved.mArguments = resolution.mElement.mGrammar.parse(aRequest.getIdentifier().toString());
				}
			catch (Exception e)
				{	resolved.mArguments = new OrderedCheapMultiStringMap();
				}
			}
		if (cacheable)
			{	hit = mRepCache.get(resolved);
			if (hit != null)
				{	mRepCache.putAdditionalUnresolvedScope(aRequest.getRequestScope(), ((IInternalResponseMeta) hit.getMeta()).getResolvedScope(), resolved);
				return convert(new ResponseImpl(aRequest, hit.getRepresentation(), hit.getMeta()), aRequest);
				}
			}
		long start = System.nanoTime();
		NKFContextImpl ctx = new NKFContextImpl(this, resolution.mSpace, new NKFRequestReadOnlyImpl(resolved), resolution.getEndpoint(), new ParametersImpl(resolution.mElement.mParams));
		try
			{	resolution.getEndpoint().onRequest(ctx);
			}
		catch (Exception e)
			{	throw new SubrequestException(resolution.getEndpoint(), aRequest, resolution.mElement.mId, e);
			}
		catch (Error e)
			{	throw new SubrequestError(resolution.getEndpoint(), aRequest, resolution.mElement.mId, e);
			}
		NKFResponseImpl out = ctx.getResponse() == null ? new NKFResponseImpl(null) : ctx.getResponse();
		MetaImpl meta = out.getMeta();
		if (!out.isExpirySet()) meta.setExpiry(ctx.getExpiries().isEmpty() ? ExpiryFactory.NEVER : ExpiryFactory.dependent(new ArrayList<>(ctx.getExpiries())));
		int highwater = Math.min(depth, ctx.getMinDepth());
		meta.setScopes(highwater, highwater);
		meta.setCost((System.nanoTime() - start) / 1000);
		IResponse response = convert(new ResponseImpl(aRequest, out.getRepresentation(), meta), aRequest);
		// an argument found above the resolving level ties the response to the requestor's scope
		if (cacheable) mRepCache.put(response, ctx.getArgumentDepth() > depth ? aRequest : resolved);
		return response;
		}

	private IResponse convert(IResponse aResponse, RequestImpl aRequest) throws DorviTorException
		{	Object rep = aResponse.getRepresentation();
		Class wanted = aRequest.getRepresentationClass();
		if (rep == null || wanted.isInstance(rep)) return aResponse;
		return new ResponseImpl(aRequest, transrept(rep, wanted, aRequest.getRequestScope(), aRequest.getIdentifier().toString()), aResponse.getMeta());
		}

	/** Converts through a transreptor in scope whose classes fit, else a built-in conversion. */
	public Object transrept(Object aValue, Class aClass, IRequestScopeLevel aScope) throws DorviTorException
		{	return transrept(aValue, aClass, aScope, "transrept:" + aClass.getName());
		}

	/** The transreptor's request has the identifier of the resource that is converted. */
	public Object transrept(Object aValue, Class aClass, IRequestScopeLevel aScope, String aSource) throws DorviTorException
		{	if (aValue == null || aClass == null || aClass.isInstance(aValue)) return aValue;
		Set<ISpace> visited = new HashSet<>();
		for (IRequestScopeLevel l = aScope == null ? mRootScope : aScope; l != null; l = l.getParent())
			{	Object r = transreptIn(l.getSpace(), aValue, aClass, visited, l, aSource);
			if (r != null) return r;
			}
		Object r = Converter.convert(aValue, aClass);
		if (r == null) throw new NKFException("TransreptionException", "Transreption failed: no transreptor from " + aValue.getClass().getName() + " to " + aClass.getName());
		return r;
		}

	private Object transreptIn(ISpace aSpace, Object aValue, Class aClass, Set<ISpace> aVisited, IRequestScopeLevel aLevel, String aSource) throws DorviTorException
		{	if (!(aSpace instanceof Space) || !aVisited.add(aSpace)) return null;
		Space s = (Space) aSpace;
		for (Element e : s.mElements)
			{	if (!(e.mEndpoint instanceof StandardTransreptorImpl)) continue;
			StandardTransreptorImpl t = (StandardTransreptorImpl) e.mEndpoint;
			Class to = t.toClassFor(aClass);
			if (to == null) continue;
			Object from = t.getFromClasses().isEmpty() || t.fromClassFor(aValue) != null ? aValue : null;
			for (int i = 0; from == null && i < t.getFromClasses().size(); i++) from = Converter.convert(aValue, t.getFromClasses().get(i));
			if (from == null) continue;
			RequestImpl req = new RequestImpl(aSource, IRequest.VERB_TRANSREPT, aClass, RequestScopeLevelImpl.createDurableScopeLevel(s, aLevel));
			req.mPrimary = from;
			req.mRequestorScope = aLevel;
			NKFContextImpl ctx = new NKFContextImpl(this, s, new NKFRequestReadOnlyImpl(req), t, new ParametersImpl(e.mParams));
			try
				{	t.onRequest(ctx);
				}
			catch (Exception ex)
				{	throw new SubrequestException(t, req, e.mId, ex);
				}
			Object r = ctx.getResponse() == null ? null : ctx.getResponse().getRepresentation();
			return aClass.isInstance(r) ? r : Converter.convert(r, aClass);
			}
		for (String imp : s.mImports)
			{	Object r = transreptIn(spaceById(imp), aValue, aClass, aVisited, aLevel, aSource);
			if (r != null) return r;
			}
		return null;
		}

	/** Runs a root request (from the launcher or a transport) under the scheduler. */
	public IResponse issueRoot(RequestImpl aRequest) throws Exception
		{	if (aRequest.getRequestScope() == null) aRequest.mScope = mRootScope;
		return mScheduler.runRoot(() -> issue(aRequest));
		}

	/** The statistics monitor whose getBuffer() dorvitor:/statistics serves. */
	public void setStatisticsMonitor(Object aMonitor) { mStatistics = aMonitor; }
	Object getStatisticsMonitor() { return mStatistics; }
	}
