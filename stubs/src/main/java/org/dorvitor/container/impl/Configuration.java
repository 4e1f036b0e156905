/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.container.impl;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;
import java.util.TreeSet;

import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;

/** The configuration read from etc/kernel.properties; changes are written back and announced. */
public class Configuration implements IConfiguration
	{
	private final Kernel mKernel;
	private final File mFile;
	private final Properties mProps = new Properties();
	private volatile long mVersion;

	Configuration(Kernel aKernel, File aFile) throws IOException
		{	mKernel = aKernel;
		mFile = aFile;
		try (Reader r = new FileReader(aFile))
			{	mProps.load(r);
			}
		if (mProps.getProperty("dorvitor.install.path") == null) mProps.setProperty("dorvitor.install.path", aFile.getParentFile().getParentFile().getCanonicalFile().toURI().toString());
		}

	public String getString(String aKey) { return mProps.getProperty(aKey); }

	public int getInt(String aKey, int aDefault) { return (int) getLong(aKey, aDefault); }

	public long getLong(String aKey, long aDefault)
		{	try
			{	return Long.parseLong(mProps.getProperty(aKey).trim());
			}
		catch (Exception e)
			{	return aDefault;
			}
		}

	public boolean getBoolean(String aKey, boolean aDefault)
		{	String v = mProps.getProperty(aKey);
		return v == null ? aDefault : Boolean.parseBoolean(v.trim());
		}

	/** Changes one value, writes the file and tells the listeners. */
	public synchronized void set(String aKey, String aValue) throws IOException
		{	mProps.setProperty(aKey, aValue);
		Properties out = new Properties();
		out.putAll(mProps);
		out.remove("dorvitor.install.path");
		try (FileWriter w = new FileWriter(mFile))
			{	out.store(w, null);
			}
		changed();
		}

	/** Re-reads the file (after something rewrote it) and tells the listeners. */
	public synchronized void reload() throws IOException
		{	String install = mProps.getProperty("dorvitor.install.path");
		mProps.clear();
		try (Reader r = new FileReader(mFile))
			{	mProps.load(r);
			}
		mProps.setProperty("dorvitor.install.path", install);
		changed();
		}

	private void changed()
		{	mVersion++;
		mKernel.fireConfigurationChanged();
		}

	public long getVersion() { return mVersion; }

	/** config/item rows of name and value, by name. */
	public IHDSNode toHDS()
		{	HDSBuilder b = new HDSBuilder();
		b.pushNode("config");
		for (String k : new TreeSet<>(mProps.stringPropertyNames()))
			{	b.pushNode("item");
			b.addNode("name", k);
			b.addNode("value", mProps.getProperty(k));
			b.popNode();
			}
		return b.getRoot();
		}
	}
