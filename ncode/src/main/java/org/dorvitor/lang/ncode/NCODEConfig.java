/*
 * Provides the configuration for a configured endpoint whose elements are the flows read from an
 * HDS config, plus an optional element that returns a dynamic-import configuration. Requests are
 * resolved by matching them against each flow's metadata first and then against the import
 * element. On the first regular request, it finds the prototype's space, asks active:ToDPML to
 * turn this config into a DPML script, and caches that response under a lock. Each flow request
 * then runs the script through active:dpml, passing on the caller's verb, primary, headers and
 * arguments, and returns the result as its own response.
 */
package org.dorvitor.lang.ncode;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.dorvitor.layer0.bnf.BNFGrammarFactory;
import org.dorvitor.layer0.bnf.IGrammarGroup;
import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.impl.EndpointMetaBuilder;
import org.dorvitor.layer0.meta.impl.MetadataUtils;
import org.dorvitor.layer0.meta.impl.SpaceElementsImpl;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.impl.NKFRequestImpl;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.urii.SimpleIdentifierImpl;
import org.dorvitor.layer0.urii.ValueSpace;
import org.dorvitor.layer0.util.PairList;
import org.dorvitor.layer0.util.TupleList;
import org.dorvitor.module.standard.endpoint.ConfiguredEndpointImpl;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.IMetaRepresentation;
import org.dorvitor.urii.ISpace;

public class NCODEConfig implements ConfiguredEndpointImpl.IConfig
{
    /**
     * Pairs of an XPath expression and a message key; each XPath selects nodes that break the
     * expected flows/flow layout, such as unexpected child elements or a flow missing its id, name
     * or grammar.
     */
    private static final PairList VALIDATION = new PairList(4);
    static
    {
        VALIDATION.put("/*[name()!='flows']","MSG_VHOST_V1");
        VALIDATION.put("/flows/*[name()!='flow']","MSG_VHOST_V2");
        VALIDATION.put("/flows/flow/*[name()!='id' and name()!='name' and name()!='desc' and name()!='grammar' and name()!='verbs']","MSG_VHOST_V3");
        VALIDATION.put("/flows/flow[not(id) or not(name) or not(grammar)]","MSG_VHOST_V4");
    }

    /**
     * Guards the one-time creation of mDPMLScriptResponse and mProtoSpace in onRegularRequest.
     */
    private final ReentrantLock mGenerateDPMLLock = new ReentrantLock();
    private final NCODEPrototype mEndpoint;
    /**
     * A LinkedHashMap keeps flows in config order, so resolution tries them in that order; a later
     * flow with a repeated id replaces the earlier value.
     */
    private final Map<String, Flow> mFlowsById;
    private INKFResponseReadOnly mDPMLScriptResponse;
    private ISpace mProtoSpace;
    private IHDSNode mConfig;
    private IIdentifier mDynamicImportConfigIdentifier;
    private IEndpointMeta mDynamicImportConfigMeta;
    private IHDSNode mDynamicImportConfigRep;

    public NCODEConfig(IHDSNode aConfig, NCODEPrototype aEndpoint, INKFRequestContext aContext, String aDynamicImportConfig) throws Exception
    {
        mEndpoint = aEndpoint;
        mConfig = aConfig;
        mFlowsById = new LinkedHashMap<>();
        for (IHDSNode flowNode : aConfig.getNodes("/cde/flow__A/flow"))
        {
            Flow flow = new Flow(flowNode, aContext);
            mFlowsById.put(flow.getId(), flow);
        }
        if (aDynamicImportConfig != null)
        {
            // build import config endpoint
            mDynamicImportConfigIdentifier = new SimpleIdentifierImpl(org.dorvitor.layer0.util.Utils.generateUniqueEndpointIdentifier(aEndpoint.getSpace(), aEndpoint, null));
            EndpointMetaBuilder emb = new EndpointMetaBuilder();
            IGrammarGroup g = BNFGrammarFactory.createGroup(null);
            BNFGrammarFactory.createText(g, aDynamicImportConfig);
            emb.setGrammarRoot(g);
            emb.setName("dynamicImportConfig");
            emb.setVerbs(1);
            mDynamicImportConfigMeta = emb.getMeta(aContext.getKernelContext().getKernel().getLogger());

            // create import config from settings
            IHDSNodeList imports = aConfig.getNodes("/cde/settings/dynamicImport__A/dynamicImport");
            // Builds a config with one space node for each dynamicImport setting, copying id into
            // uri and adding version only when one is present; it is built once here and returned
            // unchanged by onDynamicImportConfig.
            HDSBuilder b = new HDSBuilder();
            b.pushNode("config");
            for (IHDSNode importNode : imports)
            {
                String id = (String) importNode.getFirstValue("id");
                b.pushNode("space");
                b.addNode("uri", id);
                String version = (String) importNode.getFirstValue("version");
                if (version != null)
                {
                    b.addNode("version", version);
                }
                b.popNode();
            }
            mDynamicImportConfigRep = b.getRoot();
        }
    }

    Map<String, Flow> getFlowsById()
    {
        return mFlowsById;
    }

    IHDSNode getRawConfig()
    {
        return mConfig;
    }

    public boolean supportsDynamicImports()
    {
        // True only when the constructor was given a dynamic import grammar.
        return mDynamicImportConfigIdentifier != null;
    }

    public IMetaRepresentation getElementMeta(String aElementId)
    {
        IMetaRepresentation result;

        // A flow id takes precedence over the import element's identifier.
        Flow flow = mFlowsById.get(aElementId);
        if (flow != null)
        {
            result = flow.getMeta();
        }
        else if (aElementId.equals(mDynamicImportConfigIdentifier.toString()))
        {
            result = mDynamicImportConfigMeta;
        }
        else
        {
            result = null;
        }

        return result;
    }

    public ISpaceElements getElements(INKFRequestContext aContext) throws Exception
    {
        // Each row has three columns: the identifier, a null middle value and the owning endpoint;
        // the capacity leaves room for the optional import element.
        TupleList tl = new TupleList(3, mFlowsById.size() + 1);
        for (Flow flow : mFlowsById.values())
        {
            tl.put(new Object[]{new SimpleIdentifierImpl(flow.getId()), null, mEndpoint});
        }
        if (mDynamicImportConfigIdentifier != null)
        {
            tl.put(new Object[]{mDynamicImportConfigIdentifier, null, mEndpoint});
        }

        return new SpaceElementsImpl(tl);
    }

    public String getResolvedElement(INKFRequestReadOnly aToResolve) throws Exception
    {
        String result = null;
        // Flows are tried in config order and the first match wins; the import element is tried
        // only when no flow matched, and null is returned when nothing matches.
        for (Flow flow : mFlowsById.values())
        {
            IEndpointMeta meta = flow.getMeta();
            if (MetadataUtils.match(meta, aToResolve))
            {
                result = flow.getId();
                break;
            }
        }
        if (result == null && mDynamicImportConfigMeta != null)
        {
            if (MetadataUtils.match(mDynamicImportConfigMeta, aToResolve))
            {
                result = mDynamicImportConfigIdentifier.toString();
            }
        }
        return result;
    }

    public ISpace[] getSpaces(INKFRequestContext aContext) throws Exception
    {
        // This config adds no spaces of its own.
        return ConfiguredEndpointImpl.NullConfig.NO_SPACES;
    }

    public void onRequest(String aElementId, INKFRequestContext aContext) throws Exception
    {
        // The null check lets configs without dynamic imports send every element to the regular
        // flow path.
        if (mDynamicImportConfigIdentifier != null && aElementId.equals(mDynamicImportConfigIdentifier.toString()))
        {
            onDynamicImportConfig(aContext);
        }
        else
        {
            onRegularRequest(aElementId, aContext);
        }
    }

    public void onDynamicImportConfig(INKFRequestContext aContext) throws Exception
    {
        aContext.createResponseFrom(mDynamicImportConfigRep);
    }

    public void onRegularRequest(String aElementId, INKFRequestContext aContext) throws Exception
    {
        // ok - generate the DPML script representation - but only do this once
        mGenerateDPMLLock.lock();
        try
        {
            if (mDPMLScriptResponse == null)
            {
                Object[] oa = getSpaceForPrototypeInstance(aContext);
                mProtoSpace = (ISpace) oa[0];
                String entity = (String) oa[1];

                // This config object is passed by value so ToDPML can read the flows from it, and
                // entity is this endpoint's component hash.
                INKFRequest sreq = aContext.createRequest("active:ToDPML");
                sreq.injectRequestScope(mProtoSpace);
                sreq.addArgumentByValue("config", this);
                sreq.addArgumentByValue("entity", entity);
                mDPMLScriptResponse = aContext.issueRequestForResponse(sreq);
            }
        }
        finally
        {
            mGenerateDPMLLock.unlock();
        }

        // and now get the flow
        Flow flow = mFlowsById.get(aElementId);

        IEndpointMeta flowMeta = flow.getMeta();

        INKFRequestReadOnly reqIn = aContext.getThisRequest();
        // The request is scoped to the prototype's space, and its verb and representation class
        // copy those of the incoming request.
        NKFRequestImpl req = (NKFRequestImpl) aContext.createRequest("active:dpml");
        req.injectRequestScope(mProtoSpace);
        req.setVerb(reqIn.getVerb());
        req.setRepresentationClass(reqIn.getRepresentationClass());

        // try and pass in the primary argument
        INKFResponseReadOnly primaryResponse = reqIn.getPrimaryAsResponse();
        if (primaryResponse != null)
        {
            req.addPrimaryArgumentFromResponse(primaryResponse);
        }

        // and any headers
        IRequestResponseFields headers = reqIn.getHeaders();
        // Headers are copied together with their sticky flags.
        for (int i = 0; i < headers.size(); i++)
        {
            req.setHeader(headers.getKey(i), headers.getValue(i), headers.isSticky(i));
        }

        // add any args in - in ABS or STRING format
        for (int i = 0; i < reqIn.getArgumentCount(); i++)
        {
            String argName = reqIn.getArgumentName(i);
            String argValue = reqIn.getArgumentValue(i);
            // Arguments that the flow metadata marks for string conversion are passed by value;
            // all others are passed as absolute identifiers.
            if (Utils.shouldConvertArgumentToString(flowMeta, argName))
            {
                req.addArgumentByValue(argName, argValue);
            }
            else
            {
                req.addArgumentAsAbsolute(argName, argValue);
            }
        }

        // build the durable value/token space
        ValueSpace valueSpace = new ValueSpace(1);
        // the script is held in the value space
        String scriptId = mEndpoint.getParameter("operator").toString();
        valueSpace.put(scriptId, mDPMLScriptResponse.getRepresentation(), null);
        // the script is the operator
        req.addArgument("operator", scriptId);

        // The response argument carries the flow id as an absolute identifier.
        req.addArgumentAsAbsolute("response", aElementId);

        // now issue
        ISpace dpmlSpace = aContext.getKernelContext().getKernel().getSpace(new SimpleIdentifierImpl("urn:org:dorvitor:lang:dpml"), null, null);
        req.injectRequestScope(dpmlSpace);
        req.injectDurableRequestScope(valueSpace);
        req.setRepresentationClass(reqIn.getRepresentationClass());
        INKFResponseReadOnly dpmlExecResponse = aContext.issueRequestForResponse(req);

        // and pass through
        aContext.createResponseFrom(dpmlExecResponse);
    }

    NCODEPrototype getOwningEndpoint()
    {
        return mEndpoint;
    }

    /**
     * Asks the system space for the prototype hash of this endpoint's class and cuts off its last
     * segment to get the space hash. It then looks up that space and this endpoint's own component
     * hash, finding each method by reflection on the returned objects, and returns the pair
     * {space, entity hash}.
     */
    private Object[] getSpaceForPrototypeInstance(INKFRequestContext aContext) throws Exception
    {
        IIdentifier spaceId = new SimpleIdentifierImpl("urn:org:dorvitor:ext:system");
        ISpace runtimeSpace = aContext.getKernelContext().getKernel().getSpace(spaceId, null, null);

        INKFRequest mreq = aContext.createRequest("active:moduleListProtoMap");
        mreq.injectRequestScope(runtimeSpace);

        Object o = aContext.issueRequest(mreq);
        Class c = o.getClass();
        Method m = c.getMethod("getPrototypeHashFor", Class.class);
        String protoHash = (String)m.invoke(o, mEndpoint.getClass());
        // Drops the final segment and its slash, so "a/b/c" gives "a/b", with no trailing slash,
        // unlike the icon prefix in the palette item.
        int i = protoHash.lastIndexOf('/');
        String protoSpaceHash = protoHash.substring(0, i);

        mreq = aContext.createRequest("active:moduleList");
        mreq.injectRequestScope(runtimeSpace);

        o = aContext.issueRequest(mreq);
        c = o.getClass();
        m = c.getMethod("componentForHash", String.class);
        ISpace space = (ISpace)m.invoke(o, protoSpaceHash);

        m = c.getMethod("hashForComponent", Object.class);
        String entity = (String)m.invoke(o, mEndpoint);

        return new Object[]{space, entity};
    }
}
