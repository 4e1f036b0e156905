/*
 * Redirects an HTTP client from an endpoint's "id" to the explorer page for that endpoint, found
 * by looking up the id as a space element in the deployed module list.
 */
package tools.explorer;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class SpaceExplorerEndpointRedirector extends StandardAccessorImpl
    {
    public SpaceExplorerEndpointRedirector()
        {
        declareThreadSafe();
        }

    public void onSource(INKFRequestContext context) throws Exception 
        {
        String id = context.getThisRequest().getArgumentValue("id");
        
        IRepDeployedModules mods = context.source("active:moduleList", IRepDeployedModules.class);
        String hash = mods.hashForSpaceElement(id);
        // An unknown id fails the request with no redirect.
        if (hash == null) throw new NKFException("No endpoint found for "+id);
        context.sink("httpResponse:/redirect", "/tools/explore/"+hash);
        }

    }
