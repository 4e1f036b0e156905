/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.nkf;

/** What an endpoint uses to read its request, issue sub-requests and set its response. */
public interface INKFRequestContext
	{	INKFKernelContext getKernelContext();
	INKFRequestReadOnly getThisRequest();
	Object source(String aIdentifier) throws NKFException;
	<T> T source(String aIdentifier, Class<T> aClass) throws NKFException;
	INKFResponseReadOnly sourceForResponse(String aIdentifier) throws NKFException;
	Object sourcePrimary(Class aClass) throws NKFException;
	void sink(String aIdentifier, Object aValue) throws NKFException;
	boolean exists(String aIdentifier) throws NKFException;
	Object transrept(Object aValue, Class aClass) throws NKFException;
	INKFRequest createRequest(String aIdentifier) throws NKFException;
	Object issueRequest(INKFRequest aRequest) throws NKFException;
	INKFResponseReadOnly issueRequestForResponse(INKFRequest aRequest) throws NKFException;
	INKFAsyncRequestHandle issueAsyncRequest(INKFRequest aRequest) throws NKFException;
	INKFResponse createResponseFrom(Object aRepresentation);
	INKFResponse createResponseFrom(INKFResponseReadOnly aResponse);
	boolean isResponseSet();
	String getCWU();
	/** The identifier of the script the endpoint runs, where it set one. */
	String getRuntimeSourceIdentifier();
	void setCWU(String aCWU);
	Object getParamValue(String aName);
	void logRaw(int aLevel, String aMessage);
	void logFormatted(int aLevel, String aKey, Object... aArgs);
	String formatMessage(String aKey, Object... aArgs);
	NKFException createFormattedException(String aId, String aKey, String aLocation, Throwable aCause, Object... aArgs);
	}
