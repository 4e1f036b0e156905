/*
 * Loads a Ruby library named by a URI into a runtime. The Ruby path is tried first, and then the
 * URI is sourced directly as a binary stream. The stream is passed to the runtime's loadFile and
 * closed afterwards. Any NKFException along the way is rethrown as an IOException that names the
 * URI.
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
		mURI = aURI;
		mContext = aContext;
		mPath = aPath;
	}

	@Override
	public void load(Ruby runtime, boolean wrap) throws IOException
	{
		try
		{
			IReadableBinaryStreamRepresentation stream = null;
			if (mPath != null)
			{
				stream = mPath.resolvePath(mURI, mContext);
			}
			
			if (stream == null)
			{
				 stream = mContext.source(mURI, IReadableBinaryStreamRepresentation.class);
			}
			
			if (stream == null)
			{
				// Neither lookup produced a stream; throwing here sends this case into the same
				// catch as a failed source call.
				throw new NKFException("");
			}
			
			InputStream in = stream.getInputStream();
			try
			{
				runtime.loadFile(mURI, in, wrap);
			}
			finally
			{
				// Closed even when loadFile throws.
				in.close();
			}
		}
		catch (NKFException e)
		{
			e.printStackTrace();
			throw new IOException("Unable to locate " + mURI + " in DorviTor Ruby Path");
		}
	}

}
