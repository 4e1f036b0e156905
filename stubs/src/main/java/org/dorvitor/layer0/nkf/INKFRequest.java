/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.nkf;

/** A request being built by an endpoint before it is issued. */
public interface INKFRequest
	{	void setVerb(int aVerb);
	void setRepresentationClass(Class aClass);
	void addArgument(String aName, String aIdentifier);
	void addArgumentByValue(String aName, Object aValue);
	void addArgumentFromResponse(String aName, INKFResponseReadOnly aResponse);
	void addPrimaryArgument(Object aPrimary);
	void addPrimaryArgumentFromResponse(INKFResponseReadOnly aResponse);
	void setHeader(String aName, Object aValue);
	void injectRequestScope(org.dorvitor.urii.ISpace aSpace);
	void injectDurableRequestScope(org.dorvitor.urii.ISpace aSpace);
	void setRequestScope(org.dorvitor.request.IRequestScopeLevel aScope);
	String getIdentifier();
	}
