/*
 * Holds a compiled script's main var; execute calls it with the request context as its only
 * argument.
 */
package org.dorvitor.lang.clojure;

import clojure.lang.Var;

import org.dorvitor.layer0.nkf.INKFRequestContext;

public class ClojureRepresentation
{
  private Var mMain = null;
  
  public ClojureRepresentation(Var aMain) throws Exception
  {
    this.mMain=aMain;
  }
  
  
  public void execute(INKFRequestContext context) throws Exception
  {
    this.mMain.invoke(context);
  }
}
