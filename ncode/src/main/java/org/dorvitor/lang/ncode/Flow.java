/*
 * Reads one flow node of a configuration into its id and an endpoint meta built from its name,
 * desc, grammar and verbs. Building the meta needs the kernel's logger, reached through the
 * request context.
 */
package org.dorvitor.lang.ncode;

import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.meta.impl.EndpointMetaBuilder;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSFactory;

/**
 * One flow of a configuration: its id, and its name, description, grammar and verbs (SOURCE when
 * absent) as endpoint meta.
 */
public class Flow
{
    private final String mId;
    private final IEndpointMeta mMeta;

    public Flow(IHDSNode aFlow, INKFRequestContext aContext) throws Exception
    {
        mId = (String) aFlow.getFirstValue("id");
        EndpointMetaBuilder b = new EndpointMetaBuilder();
        b.setName((String) aFlow.getFirstValue("name"));
        b.setDescription((String) aFlow.getFirstValue("desc"));
        // The grammar node becomes a DOM document whose root element is the grammar root; a flow
        // without a grammar node fails here.
        b.setGrammarRoot(HDSFactory.toDOM(aFlow.getFirstNode("grammar")).getDocumentElement());
        Object verbs = aFlow.getFirstValue("verbs");
        // Absent verbs give 1; any other value is parsed as a verb list from its text.
        b.setVerbs(verbs == null ? 1 : org.dorvitor.layer0.util.Utils.parseVerbList(verbs.toString()));
        mMeta = b.getMeta(aContext.getKernelContext().getKernel().getLogger());
    }

    public String getId()
    {
        return mId;
    }

    public IEndpointMeta getMeta()
    {
        return mMeta;
    }
}
