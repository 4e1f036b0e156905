/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.representation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/** Bytes held in memory, with an optional text encoding. */
public class ByteArrayRepresentation implements IReadableBinaryStreamRepresentation
	{
	private final byte[] mBytes;
	private final String mEncoding;

	public ByteArrayRepresentation(byte[] aBytes)
		{	this(aBytes, null);
		}

	public ByteArrayRepresentation(byte[] aBytes, String aEncoding)
		{	mBytes = aBytes;
		mEncoding = aEncoding;
		}

	public ByteArrayRepresentation(ByteArrayOutputStream aStream)
		{	this(aStream.toByteArray(), null);
		}

	public ByteArrayRepresentation(ByteArrayOutputStream aStream, String aEncoding)
		{	this(aStream.toByteArray(), aEncoding);
		}

	public InputStream getInputStream() { return new ByteArrayInputStream(mBytes); }
	public void write(OutputStream aStream) throws IOException { aStream.write(mBytes); }
	public String getEncoding() { return mEncoding; }
	public byte[] getBytes() { return mBytes; }

	public String toString()
		{	return new String(mBytes, mEncoding == null ? Charset.forName("UTF-8") : Charset.forName(mEncoding));
		}
	}
