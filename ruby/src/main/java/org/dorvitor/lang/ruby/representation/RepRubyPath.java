package org.dorvitor.lang.ruby.representation;

import java.net.URI;
import java.util.ArrayList;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;

/**
 * Ordered list of base URIs against which relative script URIs are
 * resolved. The first base that yields a readable binary stream wins.
 * 
 */
public class RepRubyPath implements IRubyPath {
	ArrayList<URI>mPath = new ArrayList<URI>(6);
	public RepRubyPath() {
		// The empty base is tried first, so the relative URI is sourced as given.
		addPath("");
	}
	public void addPath(String aPath) {
		// Later bases rank below earlier ones; a malformed string throws here.
		mPath.add(URI.create(aPath));
	}
	/**
	 * Yields null when every base returns null or throws.
	 */
	public IReadableBinaryStreamRepresentation resolvePath(String aRelativeURI, INKFRequestContext aContext) throws NKFException {
		IReadableBinaryStreamRepresentation rbsa=null;
		for (URI u : mPath) {
			URI r = u.resolve(aRelativeURI);
			String rs = r.toString();
			try {
				rbsa = aContext.source(rs, IReadableBinaryStreamRepresentation.class);
				if (rbsa==null)
					continue;
				else {
					break;
				}
					
			} catch (Exception e) {
				// not resolvable against this base, try the next one
			}
		}
		return rbsa;
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(256);
		for (URI u : mPath) {
			sb.append(u.toString());
			sb.append("\n");
		}
		return sb.toString();
	}
}
