/*
 * Kills a running request, identified by its numeric root id, through the kernel's scheduler. It
 * logs MSG_NO_KILL when the scheduler reports that nothing was killed, and returns the boolean
 * outcome with an expiry of 0.
 */
package org.dorvitor.ext.system.accessor;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.impl.Kernel;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.scheduler.Scheduler;

public class KillAccessor extends StandardAccessorImpl
   {
   public KillAccessor()
      {
      this.declareThreadSafe();
      }
   
   @Override
   public void onSource(INKFRequestContext aContext) throws Exception
      {
      String request = aContext.getThisRequest().getArgumentValue("root");
      // A non-numeric "root" value throws NumberFormatException before any kill is attempted.
      long requestId = Long.parseLong(request);
      String reason = aContext.source("arg:reason", String.class);
      IKernel k = aContext.getKernelContext().getKernel();
      // The scheduler is reached through the concrete Kernel class, so this cast requires the
      // kernel to be that implementation.
      Kernel kImpl = (Kernel)k;
      Scheduler scheduler = kImpl.getScheduler();
      boolean killed = scheduler.kill(requestId, reason);
      
      if (!killed) k.getLogger().log(0, this, "MSG_NO_KILL", new Object[] {request});
      
      INKFResponse resp = aContext.createResponseFrom(killed);
      resp.setExpiry(0);
      }
   }
