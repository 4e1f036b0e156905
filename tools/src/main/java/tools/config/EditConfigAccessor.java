/*
 * Shows the kernel configuration as an editable form and, when form parameters arrive, validates
 * them and writes them back to the kernel.properties boot resource. Each submitted value goes into
 * the matching line of the properties file, held as an array of lines. It also goes into the value
 * node of the matching config item, which gets an error node when validation fails. The file is
 * written only if every field passes. The form is always rendered through an XSLT stylesheet from
 * the possibly edited tree.
 */
package tools.config;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.boot.BootPersistence;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.representation.impl.HDSPredicateFactory;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class EditConfigAccessor extends StandardAccessorImpl {

	public EditConfigAccessor() {
		declareThreadSafe();
	}

	@Override
	public void onSource(final INKFRequestContext aContext) throws Exception {
		final IHDSNode config = aContext.source("dorvitor:/config", IHDSNode.class);
		final HDSBuilder b = new HDSBuilder();
		b.importChildren(config);
		// Items are taken from the builder's tree, so updateProperty edits the same tree that is
		// rendered at the end.
		IHDSNodeList items = b.getRoot().getNodes("/config/item");

		final IHDSNode params = aContext.source("httpRequest:/params", IHDSNode.class);
		// With no parameters the page only shows the current values, and kernel.properties is
		// neither read nor written.
		if (params.getChildren().length > 0) {
			final IKernel k = aContext.getKernelContext().getKernel();
			String p = (String) aContext.transrept(BootPersistence.sourceBootResource("kernel.properties", k), String.class);
			// Each element is one line of the file, and updateProperty rewrites elements in place.
			String[] ps = Utils.splitString(p, "\n");

			boolean hasErrors = false;
			// The |= form still calls every validator after an error, so each invalid field gets
			// its own error node in a single pass.
			hasErrors |= updatePropertyPositiveInt(ps, "dorvitor.scheduler.threadcount", params, items, b);
			hasErrors |= updatePropertyPositiveInt(ps, "dorvitor.scheduler.thread.timeout", params, items, b);
			hasErrors |= updatePropertyPositiveInt(ps, "dorvitor.scheduler.maxstackdepth", params, items, b);
			hasErrors |= updatePropertyPositiveInt(ps, "dorvitor.exception.javastack", params, items, b);
			hasErrors |= updatePropertyPositiveInt(ps, "dorvitor.poll", params, items, b);
			hasErrors |= updatePropertyPositiveInt(ps, "dorvitor.statistics.period", params, items, b);
			hasErrors |= updatePropertyPositiveInt(ps, "dorvitor.statistics.window", params, items, b);
			hasErrors |= updatePropertyPositiveInt(ps, "se.concurrentcache.maxsize", params, items, b);
			hasErrors |= updatePropertyPositiveInt(ps, "se.resolutioncache.size", params, items, b);
			hasErrors |= updatePropertyPositiveInt(ps, "dorvitor.init.runlevel", params, items, b);

			final String instance = (String) params.getFirstValue("dorvitor.instance.identifier");
			String instanceError = null;
			// An absent identifier is an error like any other absent field. Line breaks are
			// rejected because each property occupies one line of the file and would otherwise
			// inject extra lines.
			if (instance == null) {
				instanceError = "dorvitor.instance.identifier is required";
			} else if (instance.indexOf('\n') >= 0 || instance.indexOf('\r') >= 0) {
				instanceError = "dorvitor.instance.identifier must be a single line";
			}
			hasErrors |= updateProperty(ps, "dorvitor.instance.identifier", instance, items, b, instanceError);

			final String headroom = (String) params.getFirstValue("se.concurrentcache.headroomMb");
			long max = Utils.getOldGen().getUsage().getMax();
			// Headroom must lie between 5% and 50% of the old generation's maximum, in MiB. For a
			// maximum of 1073741824 bytes, 5 * 1073741824 / 104857600 truncates to 51 and 50 *
			// 1073741824 / 104857600 gives 512.
			int minHeadroom = (int) ((5 * max) / (1024L * 1024L * 100L));
			int maxHeadroom = (int) ((50 * max) / (1024L * 1024L * 100L));
			String error = null;
			try {
				// A missing parameter reaches parseInt as null, which throws NumberFormatException
				// and is reported like a non-numeric value.
				final int i = Integer.parseInt(headroom);
				if (i > maxHeadroom || i < minHeadroom) {
					error = "se.concurrentcache.headroomMb should be between " + minHeadroom + " and " + maxHeadroom
							+ " based on current heap configuration";
				}
			} catch (final NumberFormatException e) {
				error = "se.concurrentcache.headroomMb must be a positive integer";
			}
			hasErrors |= updateProperty(ps, "se.concurrentcache.headroomMb", headroom, items, b, error);

			final String cullpercent = (String) params.getFirstValue("se.concurrentcache.cull%");
			// The cull setting is a percentage, 10 to 100 inclusive.
			int minCull = 10;
			int maxCull = 100;
			error = null;
			try {
				final int i = Integer.parseInt(cullpercent);
				if (i > maxCull || i < minCull) {
					error = "se.concurrentcache.cull% should be between " + minCull + " and " + maxCull;
				}
			} catch (final NumberFormatException e) {
				error = "se.concurrentcache.cull% must be a positive integer";
			}
			hasErrors |= updateProperty(ps, "se.concurrentcache.cull%", cullpercent, items, b, error);

			if (!hasErrors) {
				// Each line, the last one included, is followed by a newline when the file is
				// rebuilt.
				StringBuilder sb = new StringBuilder(1024);
				for (int i = 0; i < ps.length; i++) {
					sb.append(ps[i]);
					sb.append('\n');
				}

				IBinaryStreamRepresentation bs = (IBinaryStreamRepresentation) aContext.transrept(sb.toString(),
						IBinaryStreamRepresentation.class);
				BootPersistence.sinkBootResource("kernel.properties", bs, k);
			}
		}

		final INKFRequest req = aContext.createRequest("active:xslt");
		req.addArgument("operator", "res:/tools/config/styleConfig.xsl");
		req.addArgumentByValue("operand", b.getRoot());
		// The page is produced in whatever representation class the caller asked this endpoint
		// for.
		req.setRepresentationClass(aContext.getThisRequest().getRepresentationClass());

		final INKFResponseReadOnly page = aContext.issueRequestForResponse(req);
		final INKFResponse resp = aContext.createResponseFrom(page);
		resp.setHeader("WrappedControlPanel", true);
	}

	/**
	 * Accepts only values that parse as an int above zero. "8" passes, while "0", "-3", "abc" or
	 * an absent value each produce the same error message.
	 */
	private boolean updatePropertyPositiveInt(final String[] aPropsFile, final String aKey, final IHDSNode aParams,
			final IHDSNodeList aItems, final HDSBuilder b) {
		final String value = (String) aParams.getFirstValue(aKey);
		String error = null;
		try {
			final int valueInt = Integer.parseInt(value);
			if (valueInt <= 0) {
				error = aKey + " must be a positive integer";
			}
		} catch (final NumberFormatException e) {
			error = aKey + " must be a positive integer";
		}
		return updateProperty(aPropsFile, aKey, value, aItems, b, error);
	}

	private boolean updateProperty(final String[] aPropsFile, final String aKey, final String aValue, final IHDSNodeList aItems,
			final HDSBuilder b, final String aValidationError) {
		String prefix = aKey + "=";
		// Only the first line starting with key= is replaced. A key with no such line is not
		// appended to the file, though the form tree is still updated.
		for (int i = 0; i < aPropsFile.length; i++) {
			if (aPropsFile[i].startsWith(prefix)) {
				aPropsFile[i] = prefix + aValue;
				break;
			}
		}

		final IHDSNode n = aItems.filter(HDSPredicateFactory.namedChildStringEquals("name", aKey)).getFirstNode();
		if (n != null) {
			final IHDSNode v = n.getFirstNode("value");
			// The submitted text is stored even when invalid, so the form shows what was entered
			// next to its error.
			b.setCursor(v);
			b.setValue(aValue);

			if (aValidationError != null) {
				b.setCursor(n);
				b.addNode("error", aValidationError);
			}
		}

		// Returns true exactly when a validation error was supplied, and callers accumulate this
		// into hasErrors.
		return aValidationError != null;
	}
}
