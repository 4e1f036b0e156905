/*
 * Compiles a Clojure script, read from a binary stream, into a ClojureRepresentation that wraps
 * the script's `main` var. Each compile loads the script into a new namespace, named from a
 * counter shared across threads. During the load, the request scope's class loader is installed as
 * the thread context class loader. The current-namespace and reflection-warning vars are also
 * rebound for the load, so the script's `in-ns` and any `set!` stay on this thread. The finally
 * block undoes each of these steps.
 */
package org.dorvitor.lang.clojure;

import clojure.lang.Namespace;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Var;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.concurrent.atomic.AtomicInteger;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.util.RequestScopeClassLoader;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;

public class ClojureCompiler extends StandardTransreptorImpl
{
  private static final Symbol          MAIN           = Symbol.create("main");
  private static final String          CLOJURE_NS     = RT.CLOJURE_NS.getName().getName();
  private static final Var             REFER          = RT.var(CLOJURE_NS, "refer");
  private static final Var             IN_NAMESPACE   = RT.var(CLOJURE_NS, "in-ns");
  private static final Symbol          CLOJURE        = Symbol.create(CLOJURE_NS);
  private static final Var             WARN_ON_REFLECTION = RT.var(CLOJURE_NS, "*warn-on-reflection*");
  /**
   * Shared by all threads; getAndIncrement gives each compile its own number, which becomes the
   * hex namespace name, e.g. 0 gives "ns0" and 26 gives "ns1a".
   */
  private static AtomicInteger         sUnique = new AtomicInteger();
  
  public ClojureCompiler()
  {
    declareThreadSafe();
    declareDescription("Compile a Clojure language script");
    declareFromRepresentation(IReadableBinaryStreamRepresentation.class);
    declareToRepresentation(ClojureRepresentation.class);
  }
  
  public void onTransrept(INKFRequestContext context) throws Exception
  {
    RequestScopeClassLoader cl = new RequestScopeClassLoader(context.getKernelContext().getThisKernelRequest().getRequestScope());
    // Kept so the finally block can put back the caller's loader on this pooled thread.
    ClassLoader previous = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(cl);
    IReadableBinaryStreamRepresentation rbs = (IReadableBinaryStreamRepresentation)context.sourcePrimary(IReadableBinaryStreamRepresentation.class);
    // No charset is given, so the script bytes are decoded with the platform default charset.
    InputStreamReader script = new InputStreamReader(rbs.getInputStream());
    String nsString = "ns"+Integer.toHexString(sUnique.getAndIncrement());
    Symbol uniqNsSymbol = Symbol.create(nsString);
    Namespace uniqNs = Namespace.findOrCreate(uniqNsSymbol);
    // Pushing the current values makes the in-ns below, and any set! of *warn-on-reflection* by
    // the script, thread-local changes that popThreadBindings discards.
    Var.pushThreadBindings(RT.map(RT.CURRENT_NS, RT.CURRENT_NS.get(), WARN_ON_REFLECTION, WARN_ON_REFLECTION.get()));
  try
    {
      // Defs made by the script are interned in the new namespace; refer then makes clojure.core
      // names usable there without a prefix.
      IN_NAMESPACE.invoke(uniqNsSymbol);
      REFER.invoke(CLOJURE);
      clojure.lang.Compiler.load(script);
      // Only the new namespace is searched, so a main the script defines after switching to
      // another namespace is not found and the compile fails.
      Var main = uniqNs.findInternedVar(MAIN);
      if (main == null)
      {
        throw new Exception("Clojure script must contain a 'main' def");
      }
      ClojureRepresentation ccr = new ClojureRepresentation(main);
      context.createResponseFrom(ccr);
    }
    finally
    {
       Var.popThreadBindings();
       // Drops the name from the global namespace map, whether or not the script loaded; the main
       // Var object is still held by the representation.
       Namespace.remove(uniqNsSymbol);
       script.close();
       Thread.currentThread().setContextClassLoader(previous);
    }
  }
  
  /**
   * Interns the request context as `context` in the `dorvitor` namespace and loads the operator's
   * text. It then loads the foo.clj resource and calls user/foo with two strings, printing the
   * result. Unlike onTransrept, it creates no new namespace and pushes no bindings.
   */
  public void dummy(INKFRequestContext aContext) throws Exception
  {
    Symbol dorvitor = Symbol.create("dorvitor");
    Namespace dorvitorNS = Namespace.findOrCreate(dorvitor);
    Var.intern(dorvitorNS, Symbol.create("context"), aContext);
    String script = aContext.source("arg:operator", String.class);
    
    clojure.lang.Compiler.load(new StringReader(script));
    
    RT.loadResourceScript("foo.clj");
    Var foo = RT.var("user", "foo");
    Object result = foo.invoke("Hi", "there");
    System.out.println(result);
  }
}
