/*
 * Runs the Ruby script passed as the script parameter, but only when the request's verb matches
 * the verbs parameter. The script runs with the class loader of this endpoint's space and with the
 * Ruby path from the default path resource. The verb mask is parsed once at commissioning and then
 * read on every request. Ruby containers are cached in the core this endpoint owns. A request with
 * verb value 256 that the script left without a response gets the endpoint metadata back.
 */
package org.dorvitor.lang.ruby.endpoint;

import org.jruby.exceptions.RaiseException;
import org.dorvitor.container.IKernel;
import org.dorvitor.lang.ruby.representation.RepRubyPath;
import org.dorvitor.lang.ruby.representation.RepRubyScript;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.urii.ISpace;

public class RubyRuntimePrototype extends StandardAccessorImpl
{

    private RubyRuntimeCore core;
    private int mVerbs;


    public RubyRuntimePrototype()
    {
        super();
        declareThreadSafe();
        declareTolerantParameters();
        core = new RubyRuntimeCore();
    }

    @Override
    public String toString()
    {
        return mMeta.getName();
    }


    @Override
    public void onCommissionEndpoint(IKernel aKernel, ISpace aContext) throws Exception
    {
        String verbsString = (String) getParameter("verbs");
        mVerbs = Utils.parseVerbList(verbsString);
        // A zero mask skips declaring verbs, and no request can then pass the bitwise test in
        // onRequest, so only the verb-256 fallback can respond.
        if (mVerbs != 0) declareSupportedVerbs(mVerbs);
        super.onCommissionEndpoint(aKernel, aContext);
    }

    public void onRequest(INKFRequestContext aContext) throws Exception
    {
        // The request verb must share at least one bit with the mask; for example, mask 3 accepts
        // verb 1 or 2 but not verb 4.
        if ((aContext.getThisRequest().getVerb() & mVerbs) > 0)
        {
            RepRubyPath path = null;
            try
            {
                path = aContext.source(RubyRuntime.DEFAULT_RUBY_PATH_RESOURCE, RepRubyPath.class);
            } catch (Exception e)
            {
                // A missing or failing path resource is logged and replaced with an empty path, so
                // the script still runs.
                aContext.logFormatted(1, "MSG_PATH_NOT_SET", null);
                path = new RepRubyPath();
            }
            RepRubyScript script = aContext.source("param:script", RepRubyScript.class);
            ClassLoader cl = getSpace().getClassLoader();
            try
            {
                core.execute(aContext, cl, path, script);
            } catch (RaiseException e)
            {
                e.printStackTrace();

                // A Ruby raise is turned into an NKFException that carries the Ruby exception's
                // message.
                throw new NKFException("RubyPrototype", e.getException().message.toString(), null);
            }
        }

        if(aContext.getThisRequest().getVerb() == 256 && !aContext.isResponseSet())
        {
            aContext.createResponseFrom(mMeta);
        }
    }
}
