/*
 * Lets a kernel be driven from the command line. run reads every option first into a single shared
 * setup: verb, representation class, primary, arguments and parameters. It then boots the kernel
 * and stores the parameters as its mHttpParams. Each identifier is issued as a root request with
 * that same setup. The representation is printed, or else the error is serialized to text, and any
 * redirect the kernel records is reported. The kernel is shut down in a finally block.
 */
package org.dorvitor.host;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.dorvitor.container.impl.Kernel;
import org.dorvitor.layer0.nkf.impl.NKFRequestImpl;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.representation.impl.HDSFactory;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.request.IResponse;
import org.dorvitor.request.impl.RequestImpl;
import org.w3c.dom.Node;

/**
 * Boots the stand-in kernel over the install folder (host/ by default) and issues each identifier
 * given on the command line, in order, printing each representation:
 * [--verb NAME] [--as CLASS] [--primary FILE] [--arg NAME=VALUE]... [--param NAME=VALUE]... IDENTIFIER...
 */
public class Launcher
	{
	public static void main(String[] aArgs) throws Exception
		{	String install = System.getProperty("dorvitor.install");
		// The dorvitor.install system property, when set, overrides the folder derived from the
		// jar's location.
		File dir = install != null ? new File(install) : defaultInstall();
		System.exit(run(dir, aArgs, System.out, System.err));
		}

	/** The folder above the jar's own folder (host/target/host.jar gives host/). */
	private static File defaultInstall() throws Exception
		{	File jar = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		return jar.getParentFile().getParentFile();
		}

	/** Boots, issues each identifier, shuts down; 0 when all succeeded, else 1. */
	public static int run(File aInstall, String[] aArgs, PrintStream aOut, PrintStream aErr) throws Exception
		{	String verb = "SOURCE", as = null, primary = null;
		List<String[]> args = new ArrayList<>();
		HDSBuilder params = new HDSBuilder();
		List<String> ids = new ArrayList<>();
		// Requests are built only after this loop, so options may appear anywhere and apply to
		// every identifier. A repeated --verb, --as or --primary keeps its last value, and an
		// option given as the last word throws on aArgs[++i].
		for (int i = 0; i < aArgs.length; i++)
			{	switch (aArgs[i])
				{	case "--verb": verb = aArgs[++i]; break;
				case "--as": as = aArgs[++i]; break;
				case "--primary": primary = new String(Files.readAllBytes(new File(aArgs[++i]).toPath()), "UTF-8"); break;
				// The limit of 2 keeps any further '=' in the value, so "a=b=c" gives name a and
				// value "b=c". A word with no '=' leaves a one-element array, which fails when
				// a[1] is read.
				case "--arg": args.add(aArgs[++i].split("=", 2)); break;
				case "--param": String[] p = aArgs[++i].split("=", 2); params.addNode(p[0], p[1]); break;
				default: ids.add(aArgs[i]);
				}
			}
		Kernel kernel = new Kernel(aInstall);
		int exit = 0;
		try
			{	kernel.boot();
			// Set after boot, so every identifier's request sees the same parameters.
			kernel.mHttpParams = params.getRoot();
			for (String id : ids)
				{	NKFRequestImpl req = new NKFRequestImpl(id);
				req.setVerb(Utils.parseVerbList(verb));
				// A name without a dot is taken from java.lang, so "String" becomes
				// java.lang.String.
				if (as != null) req.setRepresentationClass(Class.forName(as.contains(".") ? as : "java.lang." + as));
				for (String[] a : args) req.addArgumentByValue(a[0], a[1]);
				if (primary != null) req.addPrimaryArgument(primary);
				RequestImpl r = req.build(kernel.getRootScope());
				try
					{	IResponse resp = kernel.issueRoot(r);
					print(resp.getRepresentation(), aOut);
					}
				catch (Exception e)
					{	exit = 1;
					// A failure sets the exit code to 1, but the remaining identifiers are still
					// issued. If the kernel cannot turn the exception into a String, the stack
					// trace is printed instead.
					try
						{	aErr.println(kernel.transrept(e, String.class, kernel.getRootScope()));
						}
					catch (Exception e2)
						{	e.printStackTrace(aErr);
						}
					}
				// Cleared after printing so a redirect is not reported again for the next
				// identifier.
				if (kernel.mRedirect != null)
					{	aOut.println("Redirect: " + kernel.mRedirect);
					kernel.mRedirect = null;
					}
				}
			}
		finally
			{	kernel.shutdown();
			}
		aOut.flush();
		return exit;
		}

	private static void print(Object aRep, PrintStream aOut) throws Exception
		{	if (aRep == null) return;
		// Binary streams and byte arrays are written raw, HDS and DOM nodes as XML, and anything
		// else through print. A null representation prints nothing, not even the newline.
		if (aRep instanceof IBinaryStreamRepresentation) ((IBinaryStreamRepresentation) aRep).write(aOut);
		else if (aRep instanceof byte[]) aOut.write((byte[]) aRep);
		else if (aRep instanceof IHDSNode) aOut.print(HDSFactory.toXML((IHDSNode) aRep));
		else if (aRep instanceof Node) aOut.print(XMLUtils.toXML((Node) aRep, true, false));
		else aOut.print(aRep);
		aOut.println();
		}
	}
