/*
 * Renders the system information page by running a healthcheck stylesheet over the environment,
 * configuration and uptime resources. The copied response is labelled with a header naming this
 * instance.
 */
package tools.healthcheck;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class HealthcheckAccessor extends StandardAccessorImpl
    {
    public void onSource(INKFRequestContext aContext) throws Exception
        {
        INKFRequest req = aContext.createRequest("active:xslt");
        req.addArgument("operator", "res:/tools/healthcheck/styleHealthcheck.xsl");
        // These are passed as identifiers, so the XSLT request resolves them itself.
        req.addArgument("operand", "dorvitor:/environment");
        req.addArgument("config", "dorvitor:/config");
        req.addArgument("uptime", "dorvitor:/uptime");
        
        INKFResponseReadOnly resp = aContext.issueRequestForResponse(req);
        
        INKFResponse respOut = aContext.createResponseFrom(resp);
        
        String instanceId = aContext.source("dorvitor:/config/dorvitor.instance.identifier", String.class);
        
        respOut.setHeader("WrappedControlPanel", "System Info for "+instanceId);
        }
    }
