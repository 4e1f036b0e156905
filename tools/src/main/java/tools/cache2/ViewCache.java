/*
 * Serves a cache inspection page for an HTTP request. With a view parameter it looks up one cached
 * response by its integer hash. It returns that response's representation, turned into a binary
 * stream where possible, with the stored mime type. Without a view parameter it can clear the
 * cache first. It then takes the cache state's items, filters them by id substring, sorts them,
 * keeps the first max, and renders them with summary figures through an XSLT stylesheet.
 */
package tools.cache2;

import com.teldafen.dorvitor.cache.se.representation2.ConcurrentCache;

import java.util.Comparator;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.layer0.representation.IHDSPredicate;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.IResponse;

public class ViewCache extends StandardAccessorImpl {

	public ViewCache() {
		declareThreadSafe();
	}

	@Override
	public void onSource(final INKFRequestContext context) throws Exception {
		final ConcurrentCache cache = ConcurrentCache.getInstance();
		if (cache == null) {
			throw new NKFException("ConcurrentCache not initialised");
		}

		IHDSNode param = context.source("httpRequest:/params", IHDSNode.class);
		// With no query parameters at all, defaults are substituted; a request carrying only some
		// parameters gets the same default for each one it lacks below.
		if (param.getChildren().length == 0) {
			final HDSBuilder builder = new HDSBuilder();
			builder.addNode("match", "");
			builder.addNode("max", "20");
			builder.addNode("sortby", "costRev");
			param = builder.getRoot();
		}

		final String viewHash = (String) param.getFirstValue("view");
		if (viewHash != null) {
			// A view value must parse as an int, so a non-numeric value makes parseInt throw
			// NumberFormatException. A hash with no cached entry throws "resource not found".
			final int viewHashInt = Integer.parseInt(viewHash);
			final IResponse cached = cache.getByHash(viewHashInt);
			if (cached != null) {
				String mime = (String) cached.getMeta().getUserMetaData().getValue("mime");

				Object body;
				// A representation that is not already a binary stream is converted by a request
				// that takes it as primary argument and asks for IBinaryStreamRepresentation. If
				// that request fails, a plain-text description built from toString() is returned
				// instead.
				if (cached.getRepresentation() != null && !(cached.getRepresentation() instanceof IBinaryStreamRepresentation)) {
					try {
						final INKFRequest req = context.createRequest("var:dummy");
						req.setVerb(32);
						req.addPrimaryArgument(cached.getRepresentation());
						req.setRepresentationClass(IBinaryStreamRepresentation.class);
						body = context.issueRequest(req);
					} catch (final NKFException e) {
						body = "Transreption not possible; toString()=\"" + cached.getRepresentation().toString() + "\"";
						mime = "text/plain";
					}
				} else {
					body = cached.getRepresentation();
				}

				// A null representation sets no response here. Otherwise the mime type defaults to
				// text/plain when the cached metadata has none.
				if (body != null) {
					if (mime == null) {
						mime = "text/plain";
					}
					final INKFResponse outResp = context.createResponseFrom(body);
					outResp.setMimeType(mime);
					outResp.setExpiry(0);
				}
			} else {
				throw new Exception("resource not found");
			}
		} else {
			if (param.getFirstValue("clear") != null) {
				cache.clear();
			}

			final IHDSNode cacheState = cache.getState();

			final String filter = param.getFirstValue("match") != null ? (String) param.getFirstValue("match") : "";
			final IHDSPredicate matchFilter = new IHDSPredicate() {
				public boolean matches(final IHDSNode aNode) {
					// Keeps items whose id contains the filter as a substring; the empty default
					// matches every id.
					return ((String) aNode.getFirstValue("id")).contains(filter);
				}
			};

			final String sortSpec = param.getFirstValue("sortby") != null ? (String) param.getFirstValue("sortby") : "costRev";
			final boolean rev;
			final String sortby;
			// A trailing "Rev" selects reversed order on the field named by the rest of the
			// string. So "costRev" sorts by cost in descending order and "cost" in ascending
			// order.
			if (sortSpec.endsWith("Rev")) {
				rev = true;
				sortby = sortSpec.substring(0, sortSpec.length() - 3);
			} else {
				rev = false;
				sortby = sortSpec;
			}
			final Comparator<IHDSNode> comparator = new Comparator<IHDSNode>() {
				public int compare(final IHDSNode o1, final IHDSNode o2) {
					final Comparable id1 = (Comparable) o1.getFirstValue(sortby);
					final Comparable id2 = (Comparable) o2.getFirstValue(sortby);
					// Values of the chosen field must be mutually Comparable, and negating the
					// result reverses the order.
					int result = id1.compareTo(id2);
					if (rev) {
						result = -result;
					}
					return result;
				}
			};

			final int max = Integer.parseInt(param.getFirstValue("max") != null ? (String) param.getFirstValue("max") : "20");
			// stateful predicate: accepts only the first max nodes
			final IHDSPredicate limitFilter = new IHDSPredicate() {
				// The counter belongs to this predicate instance, which is created afresh on each
				// request.
				int i = 0;

				public boolean matches(final IHDSNode aNode) {
					return (i++) < max;
				}
			};

			// Order matters here. size counts every item before filtering, and count is taken
			// after the id match but before the limit. The limit runs after sorting, so the first
			// max items of the sorted order are the ones kept.
			IHDSNodeList items = cacheState.getNodes("/cache/item");
			final int size = items.size();
			items = items.filter(matchFilter);
			final int itemCount = items.size();
			items = items.sort(comparator);
			items = items.filter(limitFilter);

			final HDSBuilder builder = new HDSBuilder();
			builder.addNode("hitPercent", cacheState.getFirstValue("/cache/hitPercent"));
			builder.addNode("size", size);
			builder.addNode("status", cacheState.getFirstValue("/cache/status"));
			builder.addNode("count", itemCount);

			final INKFResponse listResp = context.createResponseFrom(items);
			listResp.setExpiry(0);

			// The stylesheet receives the limited item list, the summary node and the request
			// parameters, including any defaults substituted above.
			final INKFRequest req = context.createRequest("active:xslt");
			req.addArgument("operator", "res:/tools/cache2/styleCache.xsl");
			req.addArgumentFromResponse("operand", listResp);
			req.addArgumentByValue("status", builder.getRoot());
			req.addArgumentByValue("param", param);

			final INKFResponseReadOnly subResp = context.issueRequestForResponse(req);
			final INKFResponse resp = context.createResponseFrom(subResp);
			resp.setExpiry(0);
			resp.setHeader("WrappedControlPanel", Boolean.TRUE);
		}
	}
}
