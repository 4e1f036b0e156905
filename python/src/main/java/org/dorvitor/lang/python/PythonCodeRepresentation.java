/*
 * Holds, in two final fields, a compiled Jython code object and the identifier of the source it
 * came from; PythonCompiler builds it and the script runners read both values back.
 */
package org.dorvitor.lang.python;

import org.python.core.PyCode;

public class PythonCodeRepresentation {
	private final PyCode mCode;
	private final String mSourceURI;
	
	public PythonCodeRepresentation(PyCode aCode, String aSourceURI) {
	
		mCode = aCode;
		mSourceURI = aSourceURI;
	}
	
	public PyCode getCode() {
		return mCode;
	}
	
	public String getSourceURI() {
		return mSourceURI; 
	}
}
