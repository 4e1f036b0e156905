package org.dorvitor.lang.ruby.endpoint;

import org.jruby.exceptions.RaiseException;
import org.dorvitor.lang.ruby.representation.RepRubyPath;
import org.dorvitor.lang.ruby.representation.RepRubyScript;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.util.RequestScopeClassLoader;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * example operator script:
 *  <p/>
 *
 * <pre>
 * puts 'Hello world'
 * puts $context.harvest('opreq:/Test')[0]
 * puts $context.source('arg:a', java.lang.String).toString()
 * puts $context.source('arg:b', java.lang.String).toString()
 * puts $context.source('arg:c', java.lang.String).toString()
 * puts $context.source('http://localhost:8080/path.construct/?path=test', 'text/xml').toXMLString()
 * </pre>
 */
public class RubyRuntime extends StandardAccessorImpl {

    private RubyRuntimeCore core;
    /**
     * Ruby path used when the request has no path argument; the prototype and script transreptor
     * always use it.
     */
    public static final String DEFAULT_RUBY_PATH_RESOURCE = "res:/etc/RUBYPATH";

    public RubyRuntime()
    {
        super();
        declareThreadSafe();
        core = new RubyRuntimeCore();
    }

    @Override
    protected void postCommission(INKFRequestContext aContext) throws Exception
    {
        super.postCommission(aContext);
        // Lets the kernel notify the core of space changes, which terminates and drops every
        // cached container.
        aContext.getKernelContext().getKernel().addSpaceListener(core);
    }

    public void onSource(INKFRequestContext aContext) throws Exception
    {
        //We create a CL with a hook into the request scope from which the request originated.
        //This is so that classes can be located in the request context in which the accessor is called from.
        ClassLoader cl = new RequestScopeClassLoader(aContext.getKernelContext().getThisKernelRequest().getRequestScope());
        Thread.currentThread().setContextClassLoader(cl);
        RepRubyPath path = null;
        String pathURI = null;
        if (aContext.getThisRequest().argumentExists("path"))
        {
            pathURI = "arg:path";
        }
        else
        {
            pathURI = DEFAULT_RUBY_PATH_RESOURCE;
        }

        try
        {
            path = aContext.source(pathURI, RepRubyPath.class);
        }
        catch(Exception e)
        {
            // A path that cannot be sourced is logged and replaced by an empty path, so the script
            // still runs with no path entries.
            aContext.logFormatted(1, "MSG_PATH_NOT_SET", null);
            path = new RepRubyPath();
        }

        try
        {
            // Sets the current working URI to the operator, so relative identifiers used by the
            // script resolve against it.
            aContext.setCWU(aContext.getThisRequest().getArgumentValue("operator"));
            RepRubyScript rrs = aContext.source("arg:operator", RepRubyScript.class);

            core.execute(aContext, cl, path, rrs);
        } catch (RaiseException e)
        {
            e.printStackTrace();
            e.getException().printBacktrace(System.err);
            throw new NKFException("active:ruby", e.getException().message.toString(), null);
        }
    }
}
