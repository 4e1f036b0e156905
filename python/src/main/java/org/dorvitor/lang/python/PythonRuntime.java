/*
 * Runs compiled Python code passed as the operator argument of the request. It follows the same
 * initialise, source and execute steps as PythonPrototype but reads the code from an argument, and
 * it lets the interpreter create its own namespace. When a Python failure wraps an NKFException,
 * that exception is kept as the cause and the message reports the script line.
 */
package org.dorvitor.lang.python;

import java.io.File;
import java.net.URI;
import java.util.Properties;

import org.dorvitor.layer0.boot.BootUtils;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFContextImpl;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.python.core.PyException;
import org.python.core.PySyntaxError;
import org.python.util.PythonInterpreter;

public class PythonRuntime extends StandardAccessorImpl {

	/**
	 * Separate from the other classes' registries; initialised once under this class's lock.
	 */
	private static Properties sRegistry;
	
	public PythonRuntime() { 
		declareThreadSafe();
		declareVerboseUnhandledExceptions(false);
	}
	
	public void onRequest(INKFRequestContext context) throws Exception {
		// 256 is the META verb
		if (context.getThisRequest().getVerb() == 256)
		{
			super.onMeta(context);
		}
		else
		{


			synchronized(PythonRuntime.class)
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

			// The raw operator argument is recorded as the runtime source identifier before
			// sourcing.
			String script = context.getThisRequest().getArgumentValue("operator");
			((NKFContextImpl)context).setRuntimeSourceIdentifier(script);
			
			PythonCodeRepresentation rep = context.source("arg:operator", PythonCodeRepresentation.class);
			
			// A new interpreter per request; nothing carries over between runs through it.
			PythonInterpreter pi = new PythonInterpreter();
			
			pi.set("context", context);
			context.setCWU(rep.getSourceURI());
			PythonCompiler.setStaticContext(context);
			try
			{
				pi.exec(rep.getCode());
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
				Throwable t = pe.getCause();
				if(t instanceof NKFException)
				{
					int lineno = pe.traceback.tb_lineno;
					throw new NKFException("Python Runtime Exception", "on line "+lineno, t);
				}
				// Any other Python error keeps only its text.
				throw new NKFException("Python Runtime Exception", pe.toString(), null);
			}
			finally
			{
				pi.close();
				PythonCompiler.removeStaticContext();
			}


		}
	}
}
