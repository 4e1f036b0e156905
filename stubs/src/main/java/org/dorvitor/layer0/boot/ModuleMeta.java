/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.boot;

import java.net.URI;

import org.dorvitor.layer0.meta.IModuleMeta;
import org.dorvitor.layer0.urii.SimpleIdentifierImpl;
import org.dorvitor.urii.IIdentifier;

/** What a module.xml declares. */
public class ModuleMeta implements IModuleMeta
	{
	private final URI mSource;
	private final String mId, mVersion, mName, mDescription, mHrd, mIcon;
	final org.dorvitor.request.impl.RequestResponseFieldsImpl mFields = new org.dorvitor.request.impl.RequestResponseFieldsImpl();

	ModuleMeta(URI aSource, String aId, String aVersion, String aName, String aDescription, String aHrd, String aIcon)
		{	mSource = aSource;
		mId = aId;
		mVersion = aVersion;
		mName = aName;
		mDescription = aDescription;
		mHrd = aHrd;
		mIcon = aIcon;
		}

	public String getIdentifier() { return mId; }
	public String getVersion() { return mVersion; }
	public String getName() { return mName; }
	public String getDescription() { return mDescription; }
	public URI getSource() { return mSource; }
	public IIdentifier getHumanReadableDocumentation() { return mHrd == null ? null : new SimpleIdentifierImpl(mHrd); }
	public IIdentifier getIcon() { return mIcon == null ? null : new SimpleIdentifierImpl(mIcon); }
	public org.dorvitor.request.IRequestResponseFields getAdditionalFields() { return mFields; }
	}
