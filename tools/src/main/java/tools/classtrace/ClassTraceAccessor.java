/*
 * Reports how a named class resolves in a chosen kernel space and renders the result, together
 * with the space list, through an XSLT stylesheet. Given space and class parameters, it records in
 * a resolve tree the loader that defines the class, the URL of its class file and the space class
 * loader's own description. Without a space parameter it passes a resolve tree with no children.
 */
package tools.classtrace;

import java.net.URL;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.urii.SimpleIdentifierImpl;
import org.dorvitor.layer0.util.SpaceClassLoader;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.ISpace;

public class ClassTraceAccessor extends StandardAccessorImpl {
	/**
	 * Built once in the constructor and passed unchanged whenever the request names no space.
	 */
	private IHDSNode mNoData;

	public ClassTraceAccessor() {
		HDSBuilder b = new HDSBuilder();
		b.pushNode("resolve");
		mNoData = b.getRoot();
	}

	@Override
	public void onSource(final INKFRequestContext context) throws Exception {
		final IHDSNode params = context.source("httpRequest:/params", IHDSNode.class);

		IHDSNode data;
		String spaceString = (String) params.getFirstValue("space");
		if (spaceString != null) {
			final IIdentifier spaceURI = new SimpleIdentifierImpl(spaceString);
			final ISpace space = context.getKernelContext().getKernel().getSpace(spaceURI, null, null);
			if (space == null) {
				throw new Exception("Space not found");
			}

			final String className = params.getFirstValue("class").toString();
			// Maps a class name to its class file path, so "a.b.C" becomes "a/b/C.class".
			final String resourceName = className.replace('.', '/') + ".class";

			final HDSBuilder b = new HDSBuilder();
			b.pushNode("resolve");

			Object classLoader;
			// Any failure to load the class, including a thrown Error, leaves no classloader entry
			// and falls back to the space's loader for the resource lookup. A class from the
			// bootstrap loader gets a bootstrap entry and also falls back, because its loader is
			// null.
			try {
				classLoader = space.getClassLoader().loadClass(className).getClassLoader();
				b.addNode("classloader", (classLoader != null) ? classLoader.toString() : "bootstrap class loader [JDK/JRE]");
			} catch (Throwable e) {
				classLoader = null;
			}
			if (classLoader == null) {
				classLoader = space.getClassLoader();
			}

			URL url = ((ClassLoader) classLoader).getResource(resourceName);
			if (url != null) {
				b.addNode("url", url.toString());
			}

			// The cast requires the space's loader to be a SpaceClassLoader, which appends its own
			// details to the same resolve tree.
			SpaceClassLoader scl = (SpaceClassLoader) space.getClassLoader();
			scl.appendHDS(b);

			data = b.getRoot();
		} else {
			data = mNoData;
		}

		final INKFRequest req = context.createRequest("active:xslt");
		req.addArgument("operator", "res:/tools/classtrace/styleTrace.xsl");
		req.addArgument("operand", "dorvitor:/spaces");
		req.addArgumentByValue("param", params);
		req.addArgumentByValue("resolve", data);

		final INKFResponseReadOnly page = context.issueRequestForResponse(req);
		final INKFResponse resp = context.createResponseFrom(page);
		resp.setHeader("WrappedControlPanel", true);
	}
}
