/*
 * Runs a compiled Python script, named by the script parameter, once for each request. Verbs come
 * from the verbs parameter at commissioning time, and META requests go to the base class. Any
 * other request first initialises Jython once with the same settings as PythonCompiler, then
 * sources the script as a PythonCodeRepresentation. The script runs in a new interpreter with a
 * fresh namespace in which the request context is bound to the name context. Python errors are
 * rethrown as NKFException.
 */
package org.dorvitor.lang.python;

import java.io.File;
import java.net.URI;
import java.util.Properties;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.boot.BootUtils;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFContextImpl;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.urii.ISpace;
import org.python.core.PyCode;
import org.python.core.PyException;
import org.python.core.PyStringMap;
import org.python.core.PySyntaxError;
import org.python.util.PythonInterpreter;

public class PythonPrototype extends StandardAccessorImpl
{
	/**
	 * Bitmask from parseVerbList; zero means no verbs are declared here.
	 */
	private int mVerbs;
	/**
	 * Kept apart from the registries in PythonCompiler and PythonRuntime, so this class makes its
	 * own one-time initialize call.
	 */
	private static Properties sRegistry;
	
	public PythonPrototype()
	{
		declareThreadSafe();
		declareTolerantParameters();
	}

	@Override
	public String toString()
	{
		return mMeta.getName();
	}
	
	@Override
	public void onCommissionEndpoint(IKernel aKernel, ISpace aContext) throws Exception
	{
		String verbsString = (String)getParameter("verbs");
		mVerbs = Utils.parseVerbList(verbsString);
		if(mVerbs != 0) declareSupportedVerbs(mVerbs);
		super.onCommissionEndpoint(aKernel, aContext);
	}
	
	public void onRequest(INKFRequestContext context) throws Exception
	{
		// 256 is the META verb
		if (context.getThisRequest().getVerb() == 256)
		{
			super.onMeta(context);
		}
		else
		{


			// Locks on the class object, not on sJythonSync, so this lock does not exclude
			// PythonCompiler's initialisation or its compiles.
			synchronized(PythonPrototype.class)
			{
				if(sRegistry == null)
				{

					sRegistry = new Properties();
					sRegistry.setProperty("python.path", "");

					URI pythonHome = URI.create(BootUtils.getInstallPath(context.getKernelContext().getKernel().getConfiguration())+"python/");
					File f = new File(pythonHome);
					if(!f.exists())
					{
						f.mkdirs();
					}
					sRegistry.setProperty("python.home", pythonHome.getPath());

					URI pythonCache = URI.create(BootUtils.getInstallPath(context.getKernelContext().getKernel().getConfiguration())+"python-cache/");
					f = new File(pythonCache);
					if(!f.exists())
					{
						f.mkdirs();
					}
					sRegistry.setProperty("python.cachedir", pythonCache.getPath());
					sRegistry.put("python.console.encoding", "UTF-8");
					sRegistry.put("python.security.respectJavaAccessibility", "false");
					sRegistry.put("python.import.site", "false");
					PythonInterpreter.initialize(System.getProperties(), sRegistry, new String[] { "" });
				}
			}

			// The raw parameter value is recorded as the runtime source identifier before the
			// script is sourced.
			String script = context.getParamValue("script").toString();
			((NKFContextImpl)context).setRuntimeSourceIdentifier(script);
	
			PythonCodeRepresentation rep = context.source("param:script",PythonCodeRepresentation.class);
			// The CWU is set from the representation's source URI, not from this endpoint's
			// identifier.
			context.setCWU(rep.getSourceURI());
			
			PyCode code = rep.getCode();
			// A new namespace for each request, so globals set by one run are not seen by the
			// next.
			PyStringMap dictNamespace = new PyStringMap();
			PythonInterpreter pi = new PythonInterpreter(dictNamespace);
			pi.set("context",context);
			try
			{
				// Python code running on this thread can read this request back through
				// PythonCompiler.getStaticContext.
				PythonCompiler.setStaticContext(context);
				pi.exec(code);
			}
			catch(PySyntaxError pe)
			{
				String m = pe.toString();
				if(m.length() > 256)
				{
					m = m.substring(0,256)+"...";
				}
				Object o = pe.value.__tojava__(Object.class);
				throw new NKFException("Jython Syntax Error", m + ": " +  o, pe);
			}
			catch(PyException pe)
			{
				// Only the text of other Python errors is kept; no cause is attached.
				throw new NKFException("Python Prototype Exception", pe.toString(), null);
			}	
			finally
			{
				// The interpreter is closed and the static context cleared on every exit path.
				pi.close();
				PythonCompiler.removeStaticContext();
			}

		}
	}

}
