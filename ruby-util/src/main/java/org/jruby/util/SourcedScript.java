/*
 * Loads a Ruby script into the runtime from a stream found by URI, trying the optional Ruby path
 * before the request context. Lookup failures become an IOException naming the URI.
 */
package org.jruby.util;

import java.io.IOException;
import java.io.InputStream;

import org.jruby.Ruby;
import org.jruby.runtime.load.Library;
import org.dorvitor.lang.ruby.representation.RepRubyPath;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;

public class SourcedScript implements Library
	{
	String mURI;
	private INKFRequestContext mContext;
	private RepRubyPath mPath;

	public SourcedScript(String aURI, INKFRequestContext aContext, RepRubyPath aPath)
		{
		mURI=aURI;
		mContext=aContext;
		mPath=aPath;
		}

	@Override
	public void load(Ruby runtime, boolean wrap) throws IOException
		{
		try
			{
			IReadableBinaryStreamRepresentation rbsa = null;
			if (mPath != null)
				{
				rbsa = mPath.resolvePath(mURI, mContext);
				}

			// Reached when there is no path or the path did not resolve the URI.
			if (rbsa == null)
				{
				rbsa = mContext.source(mURI, IReadableBinaryStreamRepresentation.class);
				}

			if (rbsa!=null)
				{
				InputStream in = rbsa.getInputStream();
				try
					{
					runtime.loadFile(mURI, in, wrap);
					}
				finally
					{
					// Runs even if loadFile throws, so the stream is closed after a load error as
					// well.
					in.close();
					}
				}
			else
				{
				// Sends a missing source into the catch below, so every lookup failure yields the
				// same IOException.
				throw new NKFException("");
				}
			}
		catch (NKFException e)
		{
		e.printStackTrace();
		throw new IOException("Unable to locate " + mURI  + " in DorviTor Ruby Path");
		}

		}

	}
