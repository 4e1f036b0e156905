/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.urii.impl;

import java.io.IOException;
import java.io.Writer;

import org.dorvitor.urii.IDorviTorThrowable;

/** Kernel exception with an id, a message and optional extra fields. */
public class DorviTorException extends Exception implements IDorviTorThrowable
	{
	private final String mId;

	public DorviTorException(String aId, String aMessage, Throwable aCause)
		{	super(aMessage, aCause);
		mId = aId;
		}

	public String getId()
		{	return mId;
		}

	public boolean showNativeStack()
		{	return getCause() == null;
		}

	public void writeAdditionalFieldsAsXML(Writer aWriter, int aDepth) throws IOException
		{
		}
	}
