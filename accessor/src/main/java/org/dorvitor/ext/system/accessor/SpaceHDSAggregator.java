/*
 * Asks every space known to the kernel for the same resource and gathers the answers into one
 * tree. For each space, onSource builds a request for the uri argument scoped to that space,
 * converts the result to an HDS node and imports its first node under a "space" entry holding the
 * space's id and version. If the request fails, that space's entry keeps only its id and version.
 * The finished "spaces" tree, headed by the uri, is the response.
 */
package org.dorvitor.ext.system.accessor;

import java.util.Iterator;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.ISpaceWithIdentity;

public class SpaceHDSAggregator extends StandardAccessorImpl
    {
    public SpaceHDSAggregator()
        {
        declareThreadSafe();
        declareSourceRepresentation(IHDSNode.class);
        }

    public void onSource(INKFRequestContext context) throws Exception
        {
        IKernel kernel = context.getKernelContext().getKernel();
        HDSBuilder b = new HDSBuilder();
        b.pushNode("spaces");
        String uri = context.getThisRequest().getArgumentValue("uri");
        b.addNode("uri", uri);
        Iterator < ISpaceWithIdentity > it = kernel.getSpaces();
        while (it.hasNext())
            {
            ISpaceWithIdentity space = it.next();
            b.pushNode("space");
            b.addNode("id", space.getIdentifier().toString());
            b.addNode("version", space.getVersion().toString());
            // A scope built from this space and the current scope makes the request resolve in
            // that space rather than the caller's.
            IRequestScopeLevel scope = RequestScopeLevelImpl.createOrphanedRootScopeLevel(space, 
                    context.getKernelContext().getRequestScope());
            INKFRequest req = context.createRequest(uri);
            req.setRequestScope(scope);
            try
                {
                Object rep = context.issueRequest(req);
                IHDSNode hdsrep = (IHDSNode) context.transrept(rep, IHDSNode.class);
                // Only the node returned by getFirstNode("*") is imported into this space's entry.
                b.importNode(hdsrep.getFirstNode("*"));
                }
            catch (Exception e)
                {
                //ignore - exception means it can't be sourced in given space
                }
            b.popNode();
            }
        b.popNode();
        context.createResponseFrom(b.getRoot());
        }
    }
