/*
 * Runs compiled Clojure scripts. META requests go to the standard meta handling. Other requests
 * set the working URI to the operator argument, source that argument as a ClojureRepresentation,
 * and call its main with this request's context.
 */
package org.dorvitor.lang.clojure;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class ClojureRuntime extends StandardAccessorImpl
{
  public ClojureRuntime()
  {
    declareThreadSafe();
  }
  
  /**
   * Both lifecycle hooks are empty; the endpoint keeps no state to set up or release.
   */
  public void postCommission(INKFRequestContext aContext) throws Exception
  {
  }

  public void preDecommission(INKFRequestContext aContext) throws Exception
  {
  }
  
  
  public void onRequest(INKFRequestContext aContext) throws Exception
  {
    // 256 is the META verb
    if (aContext.getThisRequest().getVerb() == 256)
    {
      super.onMeta(aContext);
    }
    else
    {
      aContext.setCWU(aContext.getThisRequest().getArgumentValue("operator"));
      ClojureRepresentation rep = aContext.source("arg:operator", ClojureRepresentation.class);
      rep.execute(aContext);
    }
  }
}
