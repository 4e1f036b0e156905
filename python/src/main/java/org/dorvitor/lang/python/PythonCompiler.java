/*
 * Turns a string representation of Python source into a PythonCodeRepresentation by compiling it
 * with Jython in exec mode. On the first request it builds a Jython registry whose home and cache
 * directories sit under the install path, creating them if absent, and initialises the
 * interpreter, all under sJythonSync. Each compile then runs under the same lock with a fresh
 * PySystemState that carries a class loader for the current kernel request scope. A thread-local
 * holds the request context during compilation. Its static accessors are also used by
 * PythonPrototype and PythonRuntime to set and clear the context around script execution.
 */
package org.dorvitor.lang.python;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.util.Properties;

import org.dorvitor.layer0.boot.BootUtils;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.util.RequestScopeClassLoader;
import org.dorvitor.layer1.representation.IDeterminateStringRepresentation;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.python.core.CompileMode;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PySyntaxError;
import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;

/**
 * N.B. this class will create a separate classloader every time it parses Jython.
 */
public class PythonCompiler extends StandardTransreptorImpl
{
	/**
	 * Guards both the one-time initialisation and every compile, because each compile replaces the
	 * Jython system state before compiling.
	 */
	private static Object sJythonSync = new Object();
	/**
	 * Per-thread request context, set only for the length of a compile or a script run and removed
	 * afterwards.
	 */
	private static ThreadLocal<INKFRequestContext> sContexts = new ThreadLocal<INKFRequestContext>();
	/**
	 * Identifier of the most recent compile; shared by all threads and overwritten on each
	 * compile.
	 */
	private static String sSourceName;
	/**
	 * Null until this class has initialised the interpreter; acts as the run-once flag.
	 */
	private static Properties sRegistry;

	public PythonCompiler()
	{
		declareThreadSafe();
		declareToRepresentation(PythonCodeRepresentation.class);
	}

	public void onTransrept(INKFRequestContext context) throws Exception
	{
		synchronized(sJythonSync)
		{
			// Checked inside the lock so that only the first request performs initialisation.
			if(sRegistry == null)
			{

				sRegistry = new Properties();
				sRegistry.setProperty("python.path", "");
			
				// The install path plus "python/" must form an absolute file: URI, because new
				// File(URI) rejects any other kind; e.g. file:/x/ gives file:/x/python/, created
				// together with any missing parents.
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
				// UTF-8 console output, Java access checks turned off so scripts can reach
				// non-public members, and no site module import at startup.
				sRegistry.put("python.console.encoding", "UTF-8");
				sRegistry.put("python.security.respectJavaAccessibility", "false");
				sRegistry.put("python.import.site", "false");
				PythonInterpreter.initialize(System.getProperties(), sRegistry, new String[] { "" });
			}
		}
		
		// The request identifier serves both as the CWU and as the file name Jython records in the
		// compiled code.
		String srcname = context.getThisRequest().getIdentifier();
		context.setCWU(srcname);
		String srccode = ((IDeterminateStringRepresentation) context.sourcePrimary(IDeterminateStringRepresentation.class)).getString();
		
		// A new class loader for each compile, bound to this kernel request's scope and installed
		// in the system state below.
		RequestScopeClassLoader cl = new RequestScopeClassLoader(context.getKernelContext().getThisKernelRequest().getRequestScope());

		try
		{
			PyCode result=null;
			synchronized(sJythonSync)
			{
				PySystemState.initialize();
				PySystemState pss = new PySystemState();
				pss.setClassLoader(cl);
				// sys.path holds only the empty string for this compile.
				pss.path = new PyList(new PyObject[]{ new PyString("") });
				Py.setSystemState(pss);
				sContexts.set(context);
				sSourceName = srcname;
				// The source is encoded as UTF-8 bytes and compiled as a module (exec mode), not
				// evaluated.
				result = Py.compile(new ByteArrayInputStream(srccode.getBytes("UTF-8")), srcname, CompileMode.exec);
			}
			
			context.createResponseFrom(new PythonCodeRepresentation(result, srcname));
		}
		catch(PySyntaxError pe)
		{
			String m = pe.toString();
			// E.g. a 300-character message keeps its first 256 characters plus "...", and the
			// Python exception value is appended after a colon.
			if(m.length() > 256)
			{
				m = m.substring(0,256)+"...";
			}
			Object o = pe.value.__tojava__(Object.class);
			throw new NKFException("Jython Syntax Error", m + ": " +  o, pe);
		}
		finally
		{
			// Runs on every exit path, so the thread does not keep this request's context.
			sContexts.remove();
		}
	}
	
	public static INKFRequestContext getStaticContext()
	{
		return sContexts.get();
	}
	/**
	 * Used by the script runners to expose their request to Python code running on the same
	 * thread.
	 */
	public static void setStaticContext(INKFRequestContext aContext)
	{
		sContexts.set(aContext);
	}
	
	public static void removeStaticContext()
	{
		sContexts.remove();
	}

	public static String getSourceName()
	{
		return sSourceName;
	}
}
