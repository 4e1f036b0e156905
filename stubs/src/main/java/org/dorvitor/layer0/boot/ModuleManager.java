/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.boot;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dorvitor.container.impl.Element;
import org.dorvitor.container.impl.Kernel;
import org.dorvitor.container.impl.Space;
import org.dorvitor.layer0.meta.IIdentifierGrammar;
import org.dorvitor.layer0.meta.impl.IdentifierGrammarImpl;
import org.dorvitor.layer0.nkf.impl.NKFContextImpl;
import org.dorvitor.layer0.nkf.impl.NKFRequestReadOnlyImpl;
import org.dorvitor.layer0.nkf.impl.ParametersImpl;
import org.dorvitor.module.standard.endpoint.StandardEndpointImpl;
import org.dorvitor.request.impl.RequestImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.ISpace;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Adds modules by folder and run level. A sync loads each module whose level is within the run
 * level (module.xml: id, version, name, description, hrd, icon and one public space with its
 * imports and endpoints), commissions its endpoints, and decommissions those above it.
 */
public class ModuleManager
	{
	private static ModuleManager sInstance;
	private final Kernel mKernel;
	private final Map<URI, Module> mRegistered = new LinkedHashMap<>();
	private IModuleManagerSyncListener mListener;
	private int mRunLevel = -1;
	private long mLastSync;
	private boolean mSyncing, mDirty;
	private final Map<String, Class> mPrototypes = new HashMap<>();

	public ModuleManager(Kernel aKernel)
		{	mKernel = aKernel;
		sInstance = this;
		}

	public static ModuleManager getSingleton() { return sInstance; }

	public void registerSyncListener(IModuleManagerSyncListener aListener) { mListener = aListener; }

	public synchronized void addModule(URI aSource, int aLevel)
		{	mRegistered.put(aSource, new Module(aSource, aLevel));
		mKernel.getLogger().log(2, this, "MSG_MODULE_ADDED", new Object[] {aSource, aLevel});
		mDirty = true;
		}

	/** Levels below 1 mean no limit. */
	public void setRunLevel(int aLevel)
		{	mRunLevel = aLevel;
		mDirty = true;
		sync();
		}

	public int getRunLevel() { return mRunLevel; }
	public long getLastSyncTime() { return mLastSync; }
	public synchronized Map<URI, ModuleSourceWithLevel> getRegisteredModules() { return new LinkedHashMap<>(mRegistered); }

	public synchronized List<IModule> getModules()
		{	List<IModule> l = new ArrayList<>();
		for (Module m : mRegistered.values()) if (m.mSpace != null) l.add(m);
		return l;
		}

	/** Commissions and decommissions until the modules match the run level; then tells the listener. */
	public void sync()
		{	if (mSyncing) return;
		mSyncing = true;
		try
			{	do
				{	mDirty = false;
				for (Module m : modules())
					{	boolean wanted = mRunLevel < 1 || m.mLevel <= mRunLevel;
					if (wanted && m.mSpace == null) commission(m);
					else if (!wanted && m.mSpace != null) decommission(m);
					}
				mLastSync = System.currentTimeMillis();
				IModuleManagerSyncListener l = mListener;
				if (l != null) l.syncComplete();
				}
			while (mDirty);
			}
		finally
			{	mSyncing = false;
			}
		}

	private synchronized Module[] modules() { return mRegistered.values().toArray(new Module[0]); }

	public void shutdown()
		{	mRunLevel = Integer.MIN_VALUE;
		for (Module m : modules()) if (m.mSpace != null) decommission(m);
		}

	private NKFContextImpl context(Space aSpace, StandardEndpointImpl aEndpoint, Map<String, Object> aParams)
		{	RequestImpl r = new RequestImpl("commission:" + aSpace.getIdentifier(), 1, Object.class, RequestScopeLevelImpl.createDurableScopeLevel(aSpace, mKernel.getRootScope()));
		r.mRequestorScope = r.getRequestScope();
		return new NKFContextImpl(mKernel, aSpace, new NKFRequestReadOnlyImpl(r), aEndpoint, new ParametersImpl(aParams));
		}

	private void commission(Module aModule)
		{	try
			{	DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			Document d = f.newDocumentBuilder().parse(new File(aModule.mSource.resolve("module.xml")));
			org.w3c.dom.Element root = d.getDocumentElement();
			aModule.mMeta = new ModuleMeta(aModule.mSource, text(root, "id"), text(root, "version"), text(root, "name"), text(root, "description"), text(root, "hrd"), text(root, "icon"));
			Space space = new Space(aModule.mMeta.getIdentifier(), aModule.mMeta.getVersion(), aModule);
			org.w3c.dom.Element spaceEl = child(root, "space");
			int n = 0;
			for (Node c = spaceEl.getFirstChild(); c != null; c = c.getNextSibling())
				{	if (!(c instanceof org.w3c.dom.Element)) continue;
				org.w3c.dom.Element e = (org.w3c.dom.Element) c;
				if (e.getTagName().equals("import")) space.addImport(e.getTextContent().trim());
				else if (e.getTagName().equals("prototype"))
					{	Class pc = Class.forName(text(e, "class"));
					mPrototypes.put(text(e, "id"), pc);
					space.addElement(new Element(text(e, "id"), null, new PrototypeElement(pc), null));
					}
				else if (e.getTagName().equals("endpoint"))
					{	n++;
					Class cls = text(e, "class") != null ? Class.forName(text(e, "class")) : mPrototypes.get(text(e, "prototype"));
					if (cls == null) throw new IllegalArgumentException("no class or known prototype for endpoint in " + aModule.mSource);
					StandardEndpointImpl ep = (StandardEndpointImpl) cls.getDeclaredConstructor().newInstance();
					org.w3c.dom.Element g = child(e, "grammar");
					IIdentifierGrammar grammar = g == null ? null : new IdentifierGrammarImpl(g);
					Map<String, Object> params = new HashMap<>();
					for (Node p = e.getFirstChild(); p != null; p = p.getNextSibling())
						{	if (p instanceof org.w3c.dom.Element && ((org.w3c.dom.Element) p).getTagName().equals("parameter"))
							{	org.w3c.dom.Element pe = (org.w3c.dom.Element) p;
							org.w3c.dom.Element doc = firstElement(pe);
							params.put(pe.getAttribute("name"), doc != null ? doc : pe.getTextContent().trim());
							}
						}
					String id = text(e, "id") != null ? text(e, "id") : space.getIdentifier() + ":" + ep.getClass().getSimpleName() + (n > 1 ? ":" + n : "");
					ep.bind(mKernel, space, id, grammar, params);
					space.addElement(new Element(id, grammar, ep, params));
					}
				}
			aModule.mSpace = space;
			space.setCommissioned(true);
			mKernel.setPublicSpace(space, true);
			for (Element e : space.elements())
				{	try
					{	e.mEndpoint.onCommissionEndpoint(mKernel, space);
					e.mEndpoint.commission(context(space, e.mEndpoint, e.mParams), true);
					}
				catch (Exception ex)
					{	// the module stays, flagged with its problem
					aModule.mMeta.mFields.put("problem", e.mId + ": " + ex);
					mKernel.getLogger().log(0, this, "MSG_ENDPOINT_FAILED", new Object[] {e.mId, org.dorvitor.util.Utils.throwableToString(ex)});
					}
				}
			mKernel.getLogger().log(2, this, "MSG_MODULE_COMMISSIONED", new Object[] {aModule.mMeta.getIdentifier(), aModule.mLevel});
			}
		catch (Exception e)
			{	mKernel.getLogger().log(0, this, "MSG_MODULE_FAILED", new Object[] {aModule.mSource, org.dorvitor.util.Utils.throwableToString(e)});
			}
		}

	private void decommission(Module aModule)
		{	Space space = aModule.mSpace;
		for (Element e : space.elements())
			{	try
				{	e.mEndpoint.commission(context(space, e.mEndpoint, e.mParams), false);
				}
			catch (Exception ex)
				{	mKernel.getLogger().logRaw(1, this, org.dorvitor.util.Utils.throwableToString(ex));
				}
			}
		space.setCommissioned(false);
		mKernel.setPublicSpace(space, false);
		aModule.mSpace = null;
		mKernel.getLogger().log(2, this, "MSG_MODULE_DECOMMISSIONED", new Object[] {aModule.mMeta.getIdentifier(), aModule.mLevel});
		}

	private static org.w3c.dom.Element child(org.w3c.dom.Element aParent, String aName)
		{	for (Node c = aParent.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof org.w3c.dom.Element && ((org.w3c.dom.Element) c).getTagName().equals(aName)) return (org.w3c.dom.Element) c;
		return null;
		}

	private static org.w3c.dom.Element firstElement(org.w3c.dom.Element aParent)
		{	for (Node c = aParent.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof org.w3c.dom.Element) return (org.w3c.dom.Element) c;
		return null;
		}

	private static String text(org.w3c.dom.Element aParent, String aName)
		{	org.w3c.dom.Element e = child(aParent, aName);
		return e == null ? null : e.getTextContent().trim();
		}

	/** A prototype declared in a space: its META names the class its instances are made of. */
	static class PrototypeElement extends org.dorvitor.module.standard.endpoint.StandardAccessorImpl
		{
		private final Class mClass;

		PrototypeElement(Class aClass) { mClass = aClass; }

		public void onMeta(org.dorvitor.layer0.nkf.INKFRequestContext aContext)
			{	aContext.createResponseFrom((org.dorvitor.layer0.meta.IPrototypeMeta) () -> mClass);
			}
		}

	/** A registered module. */
	static class Module extends ModuleSourceWithLevel implements IModule
		{
		ModuleMeta mMeta;
		Space mSpace;

		Module(URI aSource, int aLevel)
			{	super(aSource, aLevel);
			}

		public URI getSource() { return mSource; }
		public Object getMeta() { return mMeta; }
		public ISpace[] getSpaces() { return mSpace == null ? new ISpace[0] : new ISpace[] {mSpace}; }
		public int getRunLevel() { return mLevel; }
		public ISpace[] getPublicSpaces() { return getSpaces(); }
		public ClassLoader getClassLoader() { return ModuleManager.class.getClassLoader(); }
		public String toString() { return "Module(" + (mMeta == null ? mSource : mMeta.getIdentifier()) + ")"; }
		}
	}
