/*
 * Serves a resource from a deployed space chosen by a hash inside the request identifier. After a
 * fixed prefix, the identifier holds the space hash up to its second '/' and the resource
 * identifier after that. The hash is resolved through the module list. The resource is then
 * requested inside that space's scope and passed back as this endpoint's response, with image
 * headers added for png.
 */
package tools.cr;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.ISpace;

public class ContextResourceEndpoint extends StandardAccessorImpl
    {
    public ContextResourceEndpoint()
        {
        declareThreadSafe();
        }

    public void onSource(INKFRequestContext aContext) throws Exception
        {
        String identifier = aContext.getThisRequest().getIdentifier();

        //skip the fixed 19 character prefix of the identifier
        String hash = identifier.substring(19);
        // Two indexOf calls find the second '/': for "m/s/img/a.png" they give 1 then 3, so the
        // space hash is "m/s" and the resource is "img/a.png". With fewer than two '/' the
        // separator is -1 and substring(0, -1) throws.
        int separator = hash.indexOf('/');
        separator = hash.indexOf('/', separator+1);
        
        //resource portion of request follows the second '/'
        String resourceIdentifier = hash.substring(separator+1);

        //space hash is up to the second '/'
        hash = hash.substring(0, separator);

        //resolve the hash to the space that declared it
        IRepDeployedModules deployedModules = aContext.source("active:moduleList", IRepDeployedModules.class);
        Object found = deployedModules.componentForHash(hash);
        if (found != null && found instanceof ISpace)
            {
            INKFRequest req = aContext.createRequest(resourceIdentifier);
            // Rooting the request scope at the found space makes the resource identifier resolve
            // there rather than in this endpoint's own space.
            IRequestScopeLevel rctx = RequestScopeLevelImpl.createOrphanedRootScopeLevel((ISpace)found, aContext.getKernelContext().getThisKernelRequest().getRequestScope());
            req.setRequestScope(rctx);
            req.setRepresentationClass(aContext.getThisRequest().getRepresentationClass());

            //png resources are served as images and cached for a day
            if (aContext.getThisRequest().getIdentifier().endsWith("png"))
                {
                Object rep = aContext.issueRequest(req);
                INKFResponse resp = aContext.createResponseFrom(rep);
                resp.setHeader("HTTP_CACHE_EXPIRES_DELTA_SECONDS", "86400"); 
                resp.setMimeType("image/png");
                }
            else
                {
                INKFResponseReadOnly resp = aContext.issueRequestForResponse(req);
                aContext.createResponseFrom(resp);
                }
            }
        else
            {
            throw new NKFException("Unknown Space");
            }
        }
    }
