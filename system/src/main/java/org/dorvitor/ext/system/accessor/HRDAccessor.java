/*
 * Looks up a module by the "hash" argument in the inverted module list. If the module declares an
 * "hrd" value, that document is fetched through an active:wormhole request aimed at the module's
 * public space and returned as text/plain. findPublicSpace walks up from the module node to the
 * enclosing "spaces" element and takes its first space, which must be flagged public. When the
 * module has no "hrd" or the fetch fails, an empty string is returned.
 */
package org.dorvitor.ext.system.accessor;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.representation.IHDSInversion;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class HRDAccessor extends StandardAccessorImpl
   {
   
   public HRDAccessor()
      {
      this.declareThreadSafe();
      }

   @SuppressWarnings("rawtypes")
   @Override
   public void onSource(INKFRequestContext context) throws Exception
      {
      IHDSInversion mods = context.source("active:moduleListDoc", IHDSInversion.class);
      
      String hash = context.getThisRequest().getArgumentValue("hash");
      
      // When nothing matches (an empty list), result stays null and the response is created from null.
      IHDSNodeList nl = mods.getNodes(hash);
      
      Object result = null;
      
      if (nl != null && nl.size() > 0)
         {
         // The parent of the first match is treated as the module node that carries "hrd" and
         // where the search for a space starts.
         IHDSNode n = nl.get(0).getParent();
         
         Object hrd = n.getFirstValue("hrd");
         if (hrd != null)
            {
            try
               {
               /* Only the module's public space is used to resolve
                * the document through the wormhole.
                */
               IHDSNode space = findPublicSpace(n);
               String spaceURI = (String)space.getFirstValue("id");
               String spaceVersion = space.getFirstValue("version").toString();
            
               context.setCWU(null);
               INKFRequest req = context.createRequest("active:wormhole");
               req.addArgument("space",spaceURI);
               req.addArgument("version",spaceVersion);
               req.addArgument("uri",hrd.toString());
               result = context.issueRequest(req);
               }
            catch (Exception e)
               {
               //could not find resource
               System.err.print("Document: "+hrd.toString());
               e.printStackTrace();
               // Any failure is written to standard error and answered with an empty string rather
               // than an error. This includes a missing public space or a null "version" value,
               // which fails on toString.
               result = "";
               }
            }
         else
            {
            result = "";
            }
         }
      INKFResponse resp = context.createResponseFrom(result);
      resp.setMimeType("text/plain");
      }
   
   @SuppressWarnings("rawtypes")
   private IHDSNode findPublicSpace(IHDSNode n) throws Exception
      {
      // The loop starts at the parent, so the node itself is never tested. If no ancestor is named
      // "spaces", n ends null and the check below throws.
      while ((n=n.getParent()) != null)
         {
         if (n.getName().equals("spaces"))
            {
            n = n.getFirstNode("space");
            break;
            }
         }

      // Only the first space under "spaces" is considered, and a missing space or a false public
      // flag both throw.
      if (n==null || !((Boolean)n.getFirstValue("public")))
         {
         throw new Exception("No public space for the documentation ");
         }

      return n;
      }

   }
