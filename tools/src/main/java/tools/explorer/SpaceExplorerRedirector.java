/*
 * Redirects an HTTP client to the explorer page of the module matching a "space" and "version"
 * pair. Nodes for the space are looked up in the module list document, and each node's parent
 * carries the module's version and hash.
 */
package tools.explorer;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IHDSInversion;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class SpaceExplorerRedirector extends StandardAccessorImpl
    {

    public SpaceExplorerRedirector()
        {
        declareThreadSafe();
        }

    public void onSource(INKFRequestContext context) throws Exception 
        {
        String space = context.getThisRequest().getArgumentValue("space");
        String version = context.getThisRequest().getArgumentValue("version");
        IHDSInversion hdsi = context.source("active:moduleListDoc", IHDSInversion.class);
        // The space argument is used directly as the path given to getNodes.
        IHDSNodeList nl = hdsi.getNodes(space);
        String hash = null;
        for (int i=0; i< nl.size(); i++)
            {
            IHDSNode n = nl.get(i);
            IHDSNode parent = n.getParent();
            String testv = parent.getFirstValue("version").toString();
            // The first parent whose version matches exactly wins; if none match, the request
            // fails with no redirect.
            if (testv.equals(version))
                {
                hash = (String)n.getParent().getFirstValue("hash");
                break;
                }
            }
        if (hash == null) throw new NKFException("No module found for "+space+" "+version);
        context.sink("httpResponse:/redirect", "/tools/explore/"+hash);
        }
    
    }
