package org.dorvitor.lang.dpml.ast;

import org.dorvitor.request.IResponseMeta;

/** A value in a DPML script: a representation with its response metadata. */
public interface IValue
{
	Object getRepresentation();
	/**
	 * Its user metadata is carried into lazily evaluated responses.
	 */
	IResponseMeta getMeta();
}
