/*
 * A value space that stores DPML variables for deferred evaluation alongside ordinary values.
 * addLazyEvaluation files a variable with its runtime state under an identifier. When a request
 * resolves that identifier, customHandler evaluates the variable in a new context whose scope is
 * the configured lazy-evaluation scope, possibly extended with a durable space from the
 * requester's scope, and wraps the outcome in a response. Any other stored representation goes to
 * the superclass handler.
 */
package org.dorvitor.lang.dpml.endpoint;

import org.dorvitor.lang.dpml.ast.IValue;
import org.dorvitor.lang.dpml.ast.IValueVariable;
import org.dorvitor.layer0.nkf.impl.NKFContextImpl;
import org.dorvitor.layer0.nkf.impl.NKFRequestReadOnlyImpl;
import org.dorvitor.layer0.nkf.impl.ParametersImpl;
import org.dorvitor.layer0.urii.ValueSpace;
import org.dorvitor.request.IExpiry;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.IResponse;
import org.dorvitor.request.IResponseMeta;
import org.dorvitor.request.impl.ExpiryFactory;
import org.dorvitor.request.impl.MetaImpl;
import org.dorvitor.request.impl.RequestResponseFieldsImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.request.impl.ResponseImpl;
import org.dorvitor.urii.ISpace;

public class DPMLValueSpace extends ValueSpace
{
    /**
     * Pairs a variable with the runtime state it must be evaluated against, so customHandler can
     * recognise it by type.
     */
    private static class LazyEval
    {
        private final IValueVariable mVariable;
        private final RuntimeState mRuntimeState;

        public LazyEval(IValueVariable aVariable, RuntimeState aRuntimeState)
        {
            mVariable = aVariable;
            mRuntimeState = aRuntimeState;
        }
    }

    private final IRequestScopeLevel mLazyEvalScope;

    public DPMLValueSpace(int aSize, IRequestScopeLevel aLazyEvalScope)
    {
        super(aSize);
        mLazyEvalScope = aLazyEvalScope;
    }

    public void addLazyEvaluation(String aIdentifier, IValueVariable aVariable,
                                  RuntimeState aRuntimeState)
    {
        LazyEval eval = new LazyEval(aVariable, aRuntimeState);
        // Nothing is evaluated here; the wrapper is stored as the representation with no meta
        // until the identifier is requested.
        put(aIdentifier, eval, null);
    }


    @Override
    protected IResponse customHandler(IRequest aRequest, Object aRepresentation, IResponseMeta aMeta)
    {
        IResponse result;
        if (aRepresentation instanceof LazyEval)
        {
            LazyEval eval = (LazyEval) aRepresentation;
            
			NKFRequestReadOnlyImpl req = new NKFRequestReadOnlyImpl(aRequest);
			NKFContextImpl ctx = new NKFContextImpl(getKernel(), this, req, getEndpoint(), ParametersImpl.EMPTY);
			
			// if requesting scope includes a durable space that isn't the PBV mode space
			// then include that durable space into the evaluation scope
			IRequestScopeLevel evalScope = mLazyEvalScope;
			{	
				// The first level's space counts as the pass-by-value space, so durable levels of
				// that same space are skipped; the walk toward the root stops at the first durable
				// level of any other space.
				IRequestScopeLevel s = aRequest.getRequestScope();
				ISpace pbvSpace = s.getSpace();	
				ISpace found = null;
				while (s != null)
				{
					if (s.isDurable() && s.getSpace() != pbvSpace)
					{
						found = s.getSpace();
						break;
					}
					s = s.getParent();
				}
				
				// if durable space was detected then check it does not already exist in the eval scope
				if (found != null)
				{
					// Spaces are compared by identity; if the found space is already anywhere in
					// the eval chain, nothing is added.
					s = evalScope;
					while (s != null)
					{
						if (s.getSpace() == found)
						{
							// durable space is alive already, go no further
							found=null;
							break;
						}
						s = s.getParent();
					}
					
				}
				
				if (found != null)
				{
					// The new durable level sits in front, with the configured scope as its
					// parent.
					evalScope = RequestScopeLevelImpl.createDurableScopeLevel(found, evalScope);
				}
			}			
			
			ctx.setRequestScope(evalScope);
			ctx.setCWU(eval.mRuntimeState.getScriptIdentifier());
			
            try
            {
                IValue value = eval.mVariable.getValue(ctx, eval.mRuntimeState, aRequest.getRepresentationClass());
                if (value != null)
                {
                    // The value's user metadata becomes the response headers, plus a no-cache
                    // flag.
                    RequestResponseFieldsImpl headers = new RequestResponseFieldsImpl(value.getMeta().getUserMetaData());
                    headers.add("no-cache", Boolean.TRUE);

                    IExpiry exp = ExpiryFactory.getDependentExpiry();
                    IResponseMeta meta = new MetaImpl(exp, headers);
                    result = new ResponseImpl(aRequest, value.getRepresentation(), meta);
                }
                else
                {
                    // A null value gives a null representation that is always expired.
                    result = new ResponseImpl(aRequest, null, new MetaImpl(ExpiryFactory.getAlwaysExpired()));
                }
            }
            catch (Exception e) //NOSONAR - assigned as result
            {
                // Any exception becomes the response representation instead of propagating.
                result = new ResponseImpl(aRequest, e, new MetaImpl(ExpiryFactory.getDependentExpiry()));
            }
        }
        else
        {
            result = super.customHandler(aRequest, aRepresentation, aMeta);
        }
        return result;
    }


    @Override
    public boolean equals(Object aOther)
    {
        return super.equals(aOther);
    }
}
