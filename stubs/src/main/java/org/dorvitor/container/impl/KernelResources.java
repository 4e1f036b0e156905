/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.container.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import org.dorvitor.container.IMessages;
import org.dorvitor.layer0.logging.LogManager;
import org.dorvitor.layer0.meta.IIdentifierGrammar;
import org.dorvitor.layer0.meta.impl.IdentifierGrammarImpl;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFResponseImpl;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.util.OrderedCheapMultiStringMap;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.impl.ExpiryFactory;
import org.dorvitor.urii.ISpaceWithIdentity;

/**
 * The kernel's own resources: res:/ (class path), file:, data:, dorvitor:/config[/KEY],
 * dorvitor:/environment, dorvitor:/uptime, dorvitor:/spaces, dorvitor:/logLevels,
 * dorvitor:/statistics, dorvitor:/cache/representation, dorvitor:/cache/resolution, and the web front's
 * httpRequest:/params and httpResponse:/redirect.
 */
class KernelResources extends StandardAccessorImpl
	{
	private static final String[] SCHEMES = {"res:/", "file:", "data:", "dorvitor:/", "httpRequest:/", "httpResponse:/"};
	private final Kernel mKernel;

	KernelResources(Kernel aKernel) { mKernel = aKernel; }

	IIdentifierGrammar grammar()
		{	return new IIdentifierGrammar()
			{	public boolean matches(String aId)
				{	for (String s : SCHEMES) if (aId.startsWith(s)) return true;
				return false;
				}
			public OrderedCheapMultiStringMap parse(String aId) { return new OrderedCheapMultiStringMap(); }
			public String construct(OrderedCheapMultiStringMap aParts, IMessages aMessages) { return null; }
			};
		}

	private static String id(INKFRequestContext aContext) { return aContext.getThisRequest().getIdentifier(); }

	public void onSource(INKFRequestContext aContext) throws Exception
		{	String id = id(aContext);
		if (id.startsWith("res:/"))
			{	InputStream in = getClass().getClassLoader().getResourceAsStream(id.substring(5));
			if (in == null) throw new NKFException("Resource not found", id);
			aContext.createResponseFrom(new ByteArrayRepresentation(in.readAllBytes())).setMimeType(mime(id));
			}
		else if (id.startsWith("file:"))
			{	File f = new File(URI.create(id));
			if (!f.isFile()) throw new NKFException("Resource not found", id);
			long modified = f.lastModified();
			NKFResponseImpl r = (NKFResponseImpl) aContext.createResponseFrom(new ByteArrayRepresentation(Files.readAllBytes(f.toPath())));
			r.setMimeType(mime(id));
			r.setExpiry(ExpiryFactory.function("file modified", t -> f.lastModified() != modified));
			}
		else if (id.startsWith("data:"))
			{	int comma = id.indexOf(',');
			String head = id.substring(5, comma);
			String body = id.substring(comma + 1);
			if (head.endsWith(";base64")) aContext.createResponseFrom(new ByteArrayRepresentation(Base64.getDecoder().decode(body)));
			else aContext.createResponseFrom(IdentifierGrammarImpl.decode(body)).setMimeType(head.isEmpty() ? "text/plain" : head);
			}
		else if (id.equals("httpRequest:/params"))
			{	aContext.createResponseFrom(mKernel.mHttpParams).setExpiry(INKFResponse.EXPIRY_ALWAYS);
			}
		else sourceKernel(aContext, id.substring("dorvitor:/".length()));
		}

	private void sourceKernel(INKFRequestContext aContext, String aPath) throws Exception
		{	Configuration config = mKernel.getConfigurationImpl();
		Object rep;
		long version = config.getVersion();
		boolean always = false;
		if (aPath.equals("config")) rep = config.toHDS();
		else if (aPath.startsWith("config/"))
			{	rep = config.getString(aPath.substring(7));
			if (rep == null) throw new NKFException("Resource not found", "dorvitor:/" + aPath);
			}
		else if (aPath.equals("environment"))
			{	Map<String, String> env = new TreeMap<>();
				for (String k : System.getProperties().stringPropertyNames()) env.put(k, System.getProperty(k));
			HDSBuilder b = new HDSBuilder();
			b.pushNode("environment");
			for (Map.Entry<String, String> e : env.entrySet())
				{	b.pushNode("item");
				b.addNode("name", e.getKey());
				b.addNode("value", e.getValue());
				b.popNode();
				}
			b.addNode("processors", Runtime.getRuntime().availableProcessors());
			b.addNode("maxMemory", Runtime.getRuntime().maxMemory());
			rep = b.getRoot();
			}
		else if (aPath.equals("uptime"))
			{	HDSBuilder b = new HDSBuilder();
			b.addNode("uptime", System.currentTimeMillis() - mKernel.getStartTime());
			rep = b.getRoot();
			always = true;
			}
		else if (aPath.equals("spaces"))
			{	HDSBuilder b = new HDSBuilder();
			b.pushNode("spaces");
			for (java.util.Iterator<ISpaceWithIdentity> i = mKernel.getSpaces(); i.hasNext();)
				{	ISpaceWithIdentity s = i.next();
				b.pushNode("space");
				b.addNode("id", s.getIdentifier().toString());
				b.addNode("version", s.getVersion());
				b.popNode();
				}
			rep = b.getRoot();
			always = true;
			}
		else if (aPath.equals("statistics")) { rep = mKernel.getStatisticsMonitor().getClass().getMethod("getBuffer").invoke(mKernel.getStatisticsMonitor()); always = true; }
		else if (aPath.equals("logLevels")) { rep = LogManager.getInstance().getState(); always = true; }
		else if (aPath.equals("cache/representation")) { rep = dump(mKernel.getRepresentationCache()); always = true; }
		else if (aPath.equals("cache/resolution")) { rep = dump(mKernel.getResolutionCache()); always = true; }
		else throw new NKFException("Resource not found", "dorvitor:/" + aPath);
		NKFResponseImpl r = (NKFResponseImpl) aContext.createResponseFrom(rep);
		if (always) r.setExpiry(INKFResponse.EXPIRY_ALWAYS);
		else
			r.setExpiry(ExpiryFactory.function("config changed", t -> config.getVersion() != version));
		}

	/** A cache's dumpXML, else its getState. */
	private static Object dump(Object aCache) throws Exception
		{	for (String name : new String[] {"dumpXML", "getState"})
			{	try
				{	Method m = aCache.getClass().getMethod(name);
				return m.invoke(aCache);
				}
			catch (NoSuchMethodException e)
				{	// try the next
				}
			}
		return aCache.toString();
		}

	public void onSink(INKFRequestContext aContext) throws Exception
		{	String id = id(aContext);
		if (id.startsWith("file:"))
			{	File f = new File(URI.create(id));
			f.getParentFile().mkdirs();
			IBinaryStreamRepresentation b = (IBinaryStreamRepresentation) aContext.sourcePrimary(IBinaryStreamRepresentation.class);
			try (OutputStream os = new FileOutputStream(f))
				{	b.write(os);
				}
			}
		else if (id.equals("httpResponse:/redirect")) mKernel.mRedirect = aContext.sourcePrimary(String.class);
		else if (id.startsWith("dorvitor:/config/")) mKernel.getConfigurationImpl().set(id.substring(17), (String) aContext.sourcePrimary(String.class));
		else throw new NKFException("Verb not supported", id);
		}

	public void onExists(INKFRequestContext aContext) throws Exception
		{	String id = id(aContext);
		boolean exists;
		if (id.startsWith("file:")) exists = new File(URI.create(id)).exists();
		else if (id.startsWith("res:/")) exists = getClass().getClassLoader().getResource(id.substring(5)) != null;
		else exists = true;
		aContext.createResponseFrom(exists).setExpiry(INKFResponse.EXPIRY_ALWAYS);
		}

	public void onDelete(INKFRequestContext aContext) throws Exception
		{	String id = id(aContext);
		if (!id.startsWith("file:")) throw new NKFException("Verb not supported", id);
		aContext.createResponseFrom(new File(URI.create(id)).delete()).setExpiry(INKFResponse.EXPIRY_ALWAYS);
		}

	private static String mime(String aId)
		{	if (aId.endsWith(".xml") || aId.endsWith(".xsl")) return "text/xml";
		String m = URLConnection.guessContentTypeFromName(aId);
		return m == null ? "application/octet-stream" : m;
		}
	}
