/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.impl.NKFRequestReadOnlyImpl;
import org.dorvitor.layer0.nkf.impl.NKFContextImpl;
import org.dorvitor.request.IRequest;
import org.dorvitor.urii.IMetaRepresentation;
import org.dorvitor.urii.ISpace;

/**
 * An endpoint whose elements come from a configuration made at commissioning: the kernel asks it
 * which element a request resolves to, and the request is handled by that element.
 */
public abstract class ConfiguredEndpointImpl extends StandardEndpointImpl
	{
	/** What a configuration provides. */
	public interface IConfig
		{	IMetaRepresentation getElementMeta(String aElementId);
		ISpaceElements getElements(INKFRequestContext aContext) throws Exception;
		String getResolvedElement(INKFRequestReadOnly aToResolve) throws Exception;
		ISpace[] getSpaces(INKFRequestContext aContext) throws Exception;
		void onRequest(String aElementId, INKFRequestContext aContext) throws Exception;
		}

	/** An empty configuration. */
	public static class NullConfig
		{	public static final ISpace[] NO_SPACES = new ISpace[0];
		}

	private IConfig mConfig;

	/** Makes the configuration from the endpoint's parameters. */
	protected abstract IConfig createConfig(INKFRequestContext aContext) throws Exception;

	protected void postCommission(INKFRequestContext aContext) throws Exception
		{	mConfig = createConfig(aContext);
		}

	public IConfig getConfig() { return mConfig; }

	public ISpace[] getSpaces(INKFRequestContext aContext) throws Exception
		{	return mConfig.getSpaces(aContext);
		}

	/** The element the request resolves to: an element id (META) or the first element whose meta matches. */
	public String resolve(IRequest aRequest) throws Exception
		{	if (mConfig == null) return null;
		String id = aRequest.getIdentifier().toString();
		if (aRequest.getVerb() == IRequest.VERB_META && mConfig.getElementMeta(id) != null) return id;
		return mConfig.getResolvedElement(new NKFRequestReadOnlyImpl(aRequest));
		}

	public org.dorvitor.layer0.meta.IIdentifierGrammar grammarFor(String aElementId)
		{	IMetaRepresentation m = mConfig.getElementMeta(aElementId);
		return m instanceof IEndpointMeta ? ((IEndpointMeta) m).getIdentifierGrammar() : null;
		}

	public void onRequest(INKFRequestContext aContext) throws Exception
		{	String element = ((NKFContextImpl) aContext).getThisKernelRequestImpl().mElementId;
		if (aContext.getThisRequest().getVerb() == IRequest.VERB_META) aContext.createResponseFrom(mConfig.getElementMeta(element));
		else mConfig.onRequest(element, aContext);
		}
	}
