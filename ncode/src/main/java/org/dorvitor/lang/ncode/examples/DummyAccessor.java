/*
 * Example accessor whose source handler takes a request but does nothing with its context and
 * creates no response.
 */
package org.dorvitor.lang.ncode.examples;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class DummyAccessor extends StandardAccessorImpl
  {
  public DummyAccessor()
   {
   }
  public void onSource(INKFRequestContext aContext) throws Exception
   {
   
   }
  }
