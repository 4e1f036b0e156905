/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.urii;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.impl.Element;
import org.dorvitor.container.impl.Space;
import org.dorvitor.layer0.meta.IIdentifierGrammar;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.impl.NKFResponseReadOnlyImpl;
import org.dorvitor.layer0.util.OrderedCheapMultiStringMap;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IResponse;
import org.dorvitor.request.IResponseMeta;
import org.dorvitor.request.impl.MetaImpl;
import org.dorvitor.request.impl.ResponseImpl;
import org.dorvitor.urii.IEndpoint;

/** A space that answers SOURCE requests for the identifiers put in it with their values. */
public class ValueSpace extends Space
	{
	private static final AtomicLong sNext = new AtomicLong();
	private static IKernel sKernel;
	private final Map<String, Object[]> mValues = new ConcurrentHashMap<>();
	private final StandardAccessorImpl mEndpoint;

	public ValueSpace(int aSize)
		{	super("urn:dorvitor:valuespace:" + nextId(), "1.0.0", null);
		setCommissioned(true);
		mEndpoint = new StandardAccessorImpl()
			{	public void onSource(INKFRequestContext aContext) throws Exception
				{	IRequest r = aContext.getKernelContext().getThisKernelRequest();
				Object[] v = mValues.get(r.getIdentifier().toString());
				IResponse resp = customHandler(r, v[0], (IResponseMeta) v[1]);
				aContext.createResponseFrom(new NKFResponseReadOnlyImpl(resp));
				}
			};
		IIdentifierGrammar grammar = new IIdentifierGrammar()
			{	public boolean matches(String aId) { return mValues.containsKey(aId); }
			public OrderedCheapMultiStringMap parse(String aId) { return new OrderedCheapMultiStringMap(); }
			public String construct(OrderedCheapMultiStringMap aParts, org.dorvitor.container.IMessages aMessages) { return null; }
			};
		Element e = new Element(getIdentifier().toString(), grammar, mEndpoint, null);
		mEndpoint.bind(sKernel, this, getIdentifier().toString(), grammar, null);
		addElement(e);
		}

	/** The kernel that value spaces hand to the contexts they make. */
	public static void setKernel(IKernel aKernel) { sKernel = aKernel; }

	public static long nextId() { return sNext.incrementAndGet(); }

	public void put(String aIdentifier, Object aRepresentation, IResponseMeta aMeta)
		{	mValues.put(aIdentifier, new Object[] {aRepresentation, aMeta});
		}

	protected IResponse customHandler(IRequest aRequest, Object aRepresentation, IResponseMeta aMeta)
		{	return new ResponseImpl(aRequest, aRepresentation, aMeta == null ? new MetaImpl() : aMeta);
		}

	protected IKernel getKernel() { return sKernel; }
	protected IEndpoint getEndpoint() { return mEndpoint; }
	}
