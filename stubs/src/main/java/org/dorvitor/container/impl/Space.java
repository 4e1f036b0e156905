/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.container.impl;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.layer0.util.SpaceClassLoader;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.impl.RequestResponseFieldsImpl;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.ISpaceWithIdentity;

/** A space: its elements in order and the identifiers of the spaces it imports. */
public class Space implements ISpaceWithIdentity
	{
	private final String mId, mVersion;
	private final org.dorvitor.layer0.boot.IModule mModule;
	final List<Element> mElements = new ArrayList<>();
	final List<String> mImports = new ArrayList<>();
	private boolean mCommissioned;
	private final ClassLoader mClassLoader;

	public Space(String aId, String aVersion, org.dorvitor.layer0.boot.IModule aModule)
		{	mId = aId;
		mVersion = aVersion;
		mModule = aModule;
		mClassLoader = new SpaceClassLoader(this, Space.class.getClassLoader());
		}

	public void addElement(Element aElement) { mElements.add(aElement); }
	public void addImport(String aId) { mImports.add(aId); }
	public List<Element> elements() { return mElements; }
	public List<String> imports() { return mImports; }
	public void setCommissioned(boolean aCommissioned) { mCommissioned = aCommissioned; }
	public boolean isCommissioned() { return mCommissioned; }
	public ClassLoader getClassLoader() { return mClassLoader; }
	public org.dorvitor.layer0.boot.IModule getOwningModule() { return mModule; }
	public IIdentifier getIdentifier() { return new org.dorvitor.layer0.urii.SimpleIdentifierImpl(mId); }
	public String getVersion() { return mVersion; }

	public ISpaceElements getElements()
		{	org.dorvitor.layer0.util.TupleList rows = new org.dorvitor.layer0.util.TupleList(3, mElements.size());
		for (Element e : mElements)
			{	ISpaceElements configured = null;
			if (e.mEndpoint instanceof org.dorvitor.module.standard.endpoint.ConfiguredEndpointImpl)
				{	try
					{	configured = ((org.dorvitor.module.standard.endpoint.ConfiguredEndpointImpl) e.mEndpoint).getConfig().getElements(null);
					}
				catch (Exception ex)
					{	configured = null;
					}
				}
			if (configured == null) rows.put(new Object[] {e.mId, null, e.mEndpoint});
			else for (int i = 0; i < configured.size(); i++) rows.put(new Object[] {configured.getIdentifier(i), configured.getDelegatedSpace(i), configured.getPhysicalEndpoint(i)});
			}
		return new org.dorvitor.layer0.meta.impl.SpaceElementsImpl(rows);
		}

	public ISpaceMeta getMeta()
		{	RequestResponseFieldsImpl fields = new RequestResponseFieldsImpl();
		fields.put("identifier", mId);
		fields.put("version", mVersion);
		org.dorvitor.layer0.meta.IModuleMeta module = mModule == null ? null : (org.dorvitor.layer0.meta.IModuleMeta) mModule.getMeta();
		return new ISpaceMeta()
			{	public ISpaceElements getElements() { return Space.this.getElements(); }
			public String getName() { return module == null ? mId : module.getName(); }
			public IIdentifier getHumanReadableDocumentation() { return module == null ? null : module.getHumanReadableDocumentation(); }
			public IRequestResponseFields getAdditionalFields() { return fields; }
			public String toString() { return "<space><id>" + mId + "</id><version>" + mVersion + "</version></space>"; }
			};
		}

	public String toString()
		{	return "Space(" + mId + ")";
		}
	}
