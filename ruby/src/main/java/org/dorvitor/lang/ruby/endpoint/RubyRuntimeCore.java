package org.dorvitor.lang.ruby.endpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.jruby.Ruby;
import org.jruby.RubyNil;
import org.jruby.embed.LocalContextScope;
import org.jruby.embed.LocalVariableBehavior;
import org.jruby.embed.ScriptingContainer;
import org.jruby.internal.runtime.GlobalVariable;
import org.jruby.internal.runtime.GlobalVariables;
import org.jruby.internal.runtime.ValueAccessor;
import org.jruby.javasupport.JavaEmbedUtils;
import org.jruby.runtime.builtin.IRubyObject;
import org.jruby.runtime.load.ROCLoadServiceCreator;
import org.jruby.util.ClassCache;
import org.dorvitor.container.ISpaceListener;
import org.dorvitor.lang.ruby.representation.RepRubyPath;
import org.dorvitor.lang.ruby.representation.RepRubyScript;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.ISpace;

/**
 * Keeps one scripting container per request-scope key, shared across threads, and drops them all
 * when spaces change.
 */
public class RubyRuntimeCore implements ISpaceListener
{
    private ConcurrentHashMap<List<ISpace>, ScriptingContainer> mScriptContainerCache = new ConcurrentHashMap<List<ISpace>, ScriptingContainer>();

    public void execute(INKFRequestContext aContext, ClassLoader cl, RepRubyPath path, RepRubyScript rrs) throws Exception
    {
        List<ISpace> key = getCacheKey(aContext);
        ScriptingContainer sc = mScriptContainerCache.get(key);
        /*
         * Getting a scripting container to run a ruby script in is relatively expensive, so one container is created
         * per request scope key and reused on all threads until the cache is cleared.
         */
        if (sc == null)
        {
            sc = new ScriptingContainer(LocalContextScope.THREADSAFE, LocalVariableBehavior.TRANSIENT, true);
            sc.setClassLoader(cl);
            //Do not allow the JRuby build in classloader to be used
            sc.setClassCache(new ClassCache(cl));
            // The load service keeps the context and path of the request that created the
            // container; later requests with the same key reuse them.
            sc.setLoadServiceCreator(new ROCLoadServiceCreator(aContext, path));
            // At 50 keys every cached container is terminated before the new one is stored,
            // leaving a cache of one.
            if (mScriptContainerCache.size() >= 50)
            {
                clearCache();
                aContext.logFormatted(2, "MSG_CACHE_CLEAR");
            }
            mScriptContainerCache.put(key, sc);
        }
        Ruby ruby = sc.getProvider().getRuntime();
        GlobalVariables gv = ruby.getGlobalVariables();
        String contextGlobalName = "$context";
        IRubyObject existingContext = gv.get(contextGlobalName);
        IRubyObject currentContext = JavaEmbedUtils.javaToRuby(ruby, aContext);
        // Binds $context to this request's context while the script runs.
        gv.define(contextGlobalName, new ValueAccessor(currentContext), GlobalVariable.Scope.GLOBAL);
        try
        {
            ruby.runScript(rrs.getScript());
        }
        finally //if the runScript throws an exception, it will be processed normally, but a non-nil prior $context is still restored
        {
            if (!(existingContext instanceof RubyNil))
            {
                gv.set(contextGlobalName, existingContext);
            }
        }
    }

    private void clearCache()
    {
        // Each container is terminated before the map is emptied, so its runtime is shut down, not
        // just unreferenced.
        for (List key : mScriptContainerCache.keySet())
        {
            ScriptingContainer s = mScriptContainerCache.get(key);
            s.terminate();
        }
        mScriptContainerCache.clear();
    }

    /*
     * Create a cache key consisting of the spaces in the request scope that have a classloader.
     */
    private List<ISpace> getCacheKey(INKFRequestContext aContext)
    {
        IRequestScopeLevel scope = aContext.getKernelContext().getThisKernelRequest().getRequestScope();
        List<ISpace> spaces = new ArrayList<ISpace>(16);
        // Walks outwards from the innermost level, skipping spaces without a classloader and
        // repeats. List equality depends on order, so first-seen order is kept: A(cl), B(no cl),
        // A, C(cl) gives [A, C].
        for (IRequestScopeLevel level = scope; level != null; level = level.getParent())
        {
            ISpace space = level.getSpace();
            ClassLoader cl = space.getClassLoader();
            if ((cl != null) && (!spaces.contains(space)))
            {
                spaces.add(space);
            }
        }
        return spaces;
    }

    public void spaceChanged()
    {
        clearCache();
    }

}
