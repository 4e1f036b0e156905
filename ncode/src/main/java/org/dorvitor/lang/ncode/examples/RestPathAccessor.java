/*
 * Answers source requests with the dir argument, joined with any file argument.
 */
package org.dorvitor.lang.ncode.examples;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class RestPathAccessor extends StandardAccessorImpl
  {
  public RestPathAccessor()
   {
   }
  public void onSource(INKFRequestContext aContext) throws Exception
   {
   String path = aContext.getThisRequest().getArgumentValue("dir");

   if (aContext.getThisRequest().argumentExists("file"))
   {
      // This is plain concatenation: dir "/a/" with file "b.txt" gives "/a/b.txt", but dir "/a"
      // gives "/ab.txt".
      path += aContext.getThisRequest().getArgumentValue("file");
   }
   aContext.createResponseFrom(path);  
   }
  }
