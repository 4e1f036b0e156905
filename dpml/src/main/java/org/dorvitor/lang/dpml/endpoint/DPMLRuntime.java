package org.dorvitor.lang.dpml.endpoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorvitor.lang.dpml.ast.IArgument;
import org.dorvitor.lang.dpml.ast.IIdentifierVariable;
import org.dorvitor.lang.dpml.ast.ILocation;
import org.dorvitor.lang.dpml.ast.IScope;
import org.dorvitor.lang.dpml.ast.IValue;
import org.dorvitor.lang.dpml.ast.IValueVariable;
import org.dorvitor.lang.dpml.ast.IVariable;
import org.dorvitor.lang.dpml.ast.impl.SubRequest;
import org.dorvitor.lang.dpml.ast.impl.ValueImpl;
import org.dorvitor.lang.dpml.ast.impl.VariableImpl;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFResponseReadOnlyImpl;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.MetaImpl;
import org.dorvitor.request.impl.ResponseImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * active:dpml: runs the script given as operator. The script is a dpml element holding request
 * elements in order, each with a name, an identifier, an optional verb and argument elements:
 * text (an identifier), ref (the name of an earlier request's result), arg (an argument of the
 * request that runs the script) or a literal child element.
 * The result named by the response argument, or else the one named "response", answers the
 * script: that request and the earlier requests it refers to are issued as sub-requests, each
 * once, in document order; the others are not issued.
 */
public class DPMLRuntime extends StandardAccessorImpl
{
	private static DPMLRuntime sInstance;

	public DPMLRuntime()
	{
		declareThreadSafe();
		// The last constructed instance is the one that getInstance and shouldLog use.
		sInstance = this;
	}

	public static DPMLRuntime getInstance()
	{
		return sInstance;
	}

	/** Whether the requests of scripts are logged (log level 5). */
	public static boolean shouldLog()
	{
		// Stays false until an instance exists, so static callers need no endpoint of their own.
		return sInstance != null && sInstance.getKernel().getLogger().shouldLog(5, sInstance);
	}

	/** The variable that stands for the argument. */
	public static IVariable processArgument(IArgument aArgument, INKFRequestContext aContext, IRequestScopeLevel aScope, boolean aEvaluate)
	{
		return aArgument.getVariable();
	}

	/** The value as a response, with its metadata. */
	public static INKFResponseReadOnly createResponseWithMetaData(IValue aValue, INKFRequestContext aContext)
	{
		// A null meta becomes an empty MetaImpl. aValue itself must not be null.
		return new NKFResponseReadOnlyImpl(new ResponseImpl(null, aValue.getRepresentation(), aValue.getMeta() == null ? new MetaImpl() : aValue.getMeta()));
	}

	@Override
	public void onSource(INKFRequestContext aContext) throws Exception
	{
		String script = aContext.getThisRequest().getArgumentValue("operator");
		Document doc = aContext.source("arg:operator", Document.class);
		RuntimeState state = new RuntimeState(aContext.getKernelContext().getThisKernelRequest().getRequestScope(), script);
		// Errors are located by the whole script text.
		ILocation location = () -> script;
		Map<String, SubRequest> requests = new HashMap<String, SubRequest>();
		List<SubRequest> order = new ArrayList<SubRequest>();
		List<List<IArgument>> arguments = new ArrayList<List<IArgument>>();
		for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (!(n instanceof Element) || !((Element) n).getTagName().equals("request")) continue;
			Element r = (Element) n;
			String name = r.getAttribute("name");
			// Without a verb element the request is a SOURCE. Only the first verb child counts.
			String verb = child(r, "verb") == null ? "SOURCE" : child(r, "verb").getTextContent().trim();
			List<IArgument> args = new ArrayList<IArgument>();
			for (Node a = r.getFirstChild(); a != null; a = a.getNextSibling())
			{
				if (a instanceof Element && ((Element) a).getTagName().equals("argument"))
				{
					// Arguments are built before this request enters the map, so a ref can name
					// only an earlier request, never this one or a later one.
					args.add(argument((Element) a, requests, location, aContext));
				}
			}
			// The identifier element is required. child returns null without one, and
			// getTextContent then throws.
			SubRequest request = new SubRequest(name, state, location, child(r, "identifier").getTextContent().trim(), Utils.parseVerbList(verb), args, getSpace());
			// A repeated name replaces the earlier entry, so later refs and the answer see the
			// latest. The earlier request stays in order.
			requests.put(name, request);
			order.add(request);
			arguments.add(args);
		}
		String answer = aContext.getThisRequest().argumentExists("response") ? aContext.getThisRequest().getArgumentValue("response") : "response";
		// The answer must name a request, so the loop below always yields a value.
		if (!requests.containsKey(answer)) throw new NKFException("EX_DPML_NO_RESPONSE", "no result named " + answer + " in " + script);
		// Only the answer and the requests it refers to (refs point to earlier requests) are issued.
		Set<IVariable> needed = new HashSet<IVariable>(Collections.singleton(requests.get(answer)));
		// Refs only point backwards, so one reverse pass collects everything the answer needs. For
		// example, with a, b(ref a), response(ref b): i=2 adds b, i=1 adds a.
		for (int i = order.size() - 1; i >= 0; i--)
		{
			// Non-ref arguments add their Literal or Identifier variables too. Only SubRequests
			// are looked up below, so those are ignored.
			if (needed.contains(order.get(i))) for (IArgument a : arguments.get(i)) needed.add(a.getVariable());
		}
		// The answer is the last needed request in document order, so value ends as its result.
		IValue value = null;
		for (SubRequest request : order)
		{
			if (!needed.contains(request)) continue;
			// Each request is issued at most once, and before anything that refers to it.
			value = request.getValue(aContext, state, Object.class);
			state.putResult(request.getId(), value);
		}
		aContext.createResponseFrom(createResponseWithMetaData(value, aContext));
	}

	/**
	 * Returns the first direct child with that tag, or null. Deeper descendants are not searched.
	 */
	private static Element child(Element aParent, String aName)
	{
		for (Node n = aParent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && ((Element) n).getTagName().equals(aName)) return (Element) n;
		}
		return null;
	}

	private static IArgument argument(Element aArgument, Map<String, SubRequest> aRequests, ILocation aLocation, INKFRequestContext aRuntime) throws NKFException
	{
		String name = aArgument.getAttribute("name");
		IVariable variable;
		Element literal = child(aArgument, "literal");
		// Precedence is ref, then arg, then literal, then the text as an identifier. An absent DOM
		// attribute reads as "", so isEmpty covers both absent and empty.
		if (!aArgument.getAttribute("ref").isEmpty())
		{
			variable = aRequests.get(aArgument.getAttribute("ref"));
			if (variable == null) throw new NKFException("EX_DPML_NO_REF", "no earlier result named " + aArgument.getAttribute("ref"));
		}
		else if (!aArgument.getAttribute("arg").isEmpty())
		{
			variable = new RuntimeArgument(aArgument.getAttribute("arg"), aRuntime, aLocation);
		}
		else if (literal != null)
		{
			variable = new Literal(literal.getTextContent(), aLocation);
		}
		else
		{
			variable = new Identifier(aArgument.getTextContent().trim(), aLocation);
		}
		// An effectively final copy for the anonymous class.
		IVariable v = variable;
		return new IArgument()
		{
			public String getName() { return name; }
			public IVariable getVariable() { return v; }
		};
	}

	/** A literal value, converted to the class it is sourced as. */
	private static class Literal extends VariableImpl implements IValueVariable
	{
		private final String mText;

		Literal(String aText, ILocation aLocation)
		{
			super(null, null, aLocation);
			mText = aText;
		}

		public IValue getValue(INKFRequestContext aContext, IRequestScopeLevel aScope, Class aClass) throws NKFException
		{
			// The text is converted on every call to the class asked for, with empty metadata.
			return new ValueImpl(aContext.transrept(mText, aClass), new MetaImpl());
		}
	}

	/** An argument of the request that runs the script, sourced when the sub-request sources it. */
	private static class RuntimeArgument extends VariableImpl implements IValueVariable
	{
		private final String mArgument;
		private final INKFRequestContext mRuntime;

		RuntimeArgument(String aArgument, INKFRequestContext aRuntime, ILocation aLocation)
		{
			super(null, null, aLocation);
			mArgument = aArgument;
			mRuntime = aRuntime;
		}

		public IValue getValue(INKFRequestContext aContext, IRequestScopeLevel aScope, Class aClass) throws NKFException
		{
			// Sourced through the script-running request's context, where arg: names its
			// arguments. The conversion then runs in the sub-request's context.
			INKFResponseReadOnly resp = mRuntime.sourceForResponse("arg:" + mArgument);
			return new ValueImpl(aContext.transrept(resp.getRepresentation(), aClass), ((NKFResponseReadOnlyImpl) resp).getKernelResponse().getMeta());
		}
	}

	/** An identifier passed to the sub-request as it is; as a primary, the resource it identifies. */
	private static class Identifier extends VariableImpl implements IIdentifierVariable, IValueVariable
	{
		private final String mIdentifier;

		Identifier(String aIdentifier, ILocation aLocation)
		{
			super(null, null, aLocation);
			mIdentifier = aIdentifier;
		}

		public String getIdentifier(INKFRequestContext aContext, IRequestScopeLevel aScope)
		{
			return mIdentifier;
		}

		public IValue getValue(INKFRequestContext aContext, IRequestScopeLevel aScope, Class aClass) throws NKFException
		{
			INKFRequest req = aContext.createRequest(mIdentifier);
			req.setRepresentationClass(aClass);
			// The resource is requested in the scope passed in, not the context's own.
			req.setRequestScope(aScope);
			INKFResponseReadOnly resp = aContext.issueRequestForResponse(req);
			return new ValueImpl(resp.getRepresentation(), ((NKFResponseReadOnlyImpl) resp).getKernelResponse().getMeta());
		}
	}
}
