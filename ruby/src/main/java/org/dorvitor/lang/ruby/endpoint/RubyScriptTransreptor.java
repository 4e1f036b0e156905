/*
 * Compiles Ruby source into a RepRubyScript. The primary representation is read as a string,
 * parsed in a fresh scripting container using the request identifier as the file name, and
 * compiled by that container's runtime. Classes resolve through a class loader tied to the
 * caller's request scope. Required files go through a load service built over the Ruby path. The
 * container exists only for this compilation and is terminated afterwards, even when parsing
 * succeeds but compiling throws.
 */
package org.dorvitor.lang.ruby.endpoint;

import java.io.StringReader;

import org.jruby.Ruby;
import org.jruby.ast.executable.Script;
import org.jruby.embed.EmbedEvalUnit;
import org.jruby.embed.ScriptingContainer;
import org.jruby.runtime.load.ROCLoadServiceCreator;
import org.dorvitor.lang.ruby.representation.RepRubyPath;
import org.dorvitor.lang.ruby.representation.RepRubyScript;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.util.RequestScopeClassLoader;
import org.dorvitor.layer1.representation.IDeterminateStringRepresentation;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;

public class RubyScriptTransreptor extends StandardTransreptorImpl
{
    public RubyScriptTransreptor()
    {
        declareToRepresentation(RepRubyScript.class);
        declareThreadSafe();
    }

    public void onTransrept(INKFRequestContext aContext) throws Exception
    {
        //We create a CL with a hook into the request scope from which the request originated.
        //This is so that classes can be located in the request context of where the accessor is called from.
        ClassLoader cl = new RequestScopeClassLoader(aContext.getKernelContext().getThisKernelRequest().getRequestScope());
        // The same loader is set on the thread as well as on the container, so code that consults
        // the thread's context loader also sees the caller's scope.
        Thread.currentThread().setContextClassLoader(cl);
        
        ScriptingContainer sc = new ScriptingContainer();
        sc.setClassLoader(cl);
        
        RepRubyPath path;
        try
        {
            path = aContext.source(RubyRuntime.DEFAULT_RUBY_PATH_RESOURCE, RepRubyPath.class);
        } catch (Exception e)
        {
            // Without a path resource, an empty path is used, so the load service falls back to
            // sourcing required files by name.
            aContext.logFormatted(1, "MSG_PATH_NOT_SET");
            path = new RepRubyPath();
        }
        sc.setLoadServiceCreator(new ROCLoadServiceCreator(aContext, path));

        IDeterminateStringRepresentation rs = (IDeterminateStringRepresentation) aContext.sourcePrimary(IDeterminateStringRepresentation.class);


        // The empty array supplies no starting line number; the identifier names the script in
        // parse errors and backtraces.
        EmbedEvalUnit eeu = sc.parse(new StringReader(rs.getString()), aContext.getThisRequest().getIdentifier(), new int[0]);
        Ruby ruby = sc.getProvider().getRuntime();
        try
        {
            Script script = ruby.tryCompile(eeu.getNode());
            aContext.createResponseFrom(new RepRubyScript(script));
        }
        finally
        {
        	// The compiled script is kept in the response after this container is terminated.
        	sc.terminate();
        }
    }

}
