/*
 * Evaluates a tree that describes requests and returns a tree of their results. The input tree,
 * taken from "arg:operator", is walked depth-first into a flat list of operations, each recording
 * its nesting depth. Nodes holding a request, or named "request", become request operations; other
 * named nodes become plain nodes copied to the output. Every async request is issued before any
 * result is read, then the list is replayed into an HDSBuilder, popping the cursor back to each
 * operation's depth first. Tree-shaped responses are imported, and unless marked @terminate they
 * are evaluated again through boot, so results can contain further requests.
 */
package org.dorvitor.lang.hrl.endpoint;

import java.util.ArrayList;

import org.dorvitor.layer0.nkf.INKFAsyncRequestHandle;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.representation.impl.HDSFactory;
import org.dorvitor.layer0.util.RequestBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.w3c.dom.Document;

/**
 * Declared thread safe; it keeps no instance state, and all working data lives in locals of the
 * static methods.
 */
public class HRLRuntime extends StandardAccessorImpl {
    public HRLRuntime() {
        declareThreadSafe();
        declareSourceRepresentation(IHDSNode.class);
    }
    
    @Override
    public void onSource(INKFRequestContext context) throws Exception {
        IHDSNode h = context.source("arg:operator", IHDSNode.class);
        // Tolerant mode depends only on whether a "tolerant" argument is present, not on its
        // value.
        context.createResponseFrom(boot(h, context, context.getThisRequest().argumentExists("tolerant")));
    }
    
    public static IHDSNode boot(IHDSNode h, INKFRequestContext aContext, boolean tolerant) throws Exception {
        ArrayList<RequestOperation> ops = new ArrayList<RequestOperation>();
        // Starting at -1 gives a named root depth -1 and its children depth 0; evalOps compares
        // these depths with the builder's cursor depth.
        int depth = -1;
        recurse(h,ops,aContext,tolerant,depth);
        return evalOps(ops,aContext,tolerant);
    }
    
    /**
     * Pre-order walk, so list order matches output order. A node with a null name adds no
     * operation, but its children are still walked one level deeper.
     */
    private static void recurse(IHDSNode h, ArrayList<RequestOperation> ops, INKFRequestContext context, boolean tolerant, int depth) throws Exception {
        String name = h.getName();
        Object value = h.getValue();
        IHDSNode[] children = h.getChildren();
        boolean stop = false;
        if(name != null) {
            // @async, @forResponse and @terminate count as set when the child node exists,
            // whatever its value. Here stop stays false, so this node's children are walked and
            // listed as well.
            if(value instanceof INKFRequest) {
                IHDSNode async = h.getFirstNode("@async");
                IHDSNode forResponse = h.getFirstNode("@forResponse");
                IHDSNode terminate = h.getFirstNode("@terminate");
                ops.add(new RequestOperation((INKFRequest)value, async != null, forResponse != null, terminate != null, depth));
               
            } else if(name.equals("request")) {
                IHDSNode async = h.getFirstNode("@async");
                IHDSNode forResponse = h.getFirstNode("@forResponse");
                IHDSNode terminate = h.getFirstNode("@terminate");
                ops.add(new RequestOperation(createRequestFor(h,context), async != null, forResponse != null, terminate != null, depth));
                // the request node's children describe the request itself
                stop = true;
            } else {
                // Plain nodes are copied as name and value; their children become separate
                // operations at the next depth.
                ops.add(new RequestOperation(name, value, children.length > 0, depth));
            }
        }
        if(!stop) {
            int c = depth+1;
            for(IHDSNode child : children) {
                recurse(child,ops,context,tolerant,c);
            }
        }
    }
    
    private static IHDSNode evalOps(ArrayList<RequestOperation> ops, INKFRequestContext context, boolean tolerant) throws Exception {
        HDSBuilder b = new HDSBuilder();
      
        // issue all async requests first so they run concurrently
        for(RequestOperation op: ops) {
            op.doAsync(context);
        }
        for(RequestOperation op: ops) {
            // move the builder cursor back up to this operation's depth
            for(int depth = b.getCursorDepth(); depth > op.mDepth; depth--) {
                b.popNode();
            }
            op.processRequest(b,context,tolerant);
        }
        return b.getRoot();
    }
    
    /**
     * Either a request (mName null) or a plain output node (mName set); processRequest picks its
     * branch by whether mName is null.
     */
    private static class RequestOperation {
        private INKFRequest mRequest;
        private final Boolean mAsync;
        private final Boolean mForResponse;
        private final String mName;
        private final Object mValue;
        private final Boolean mHasChildren;
        private final Boolean mTerminateRecursion;
        private INKFAsyncRequestHandle mAsyncHandle;
        private int mDepth;
        
        public RequestOperation(INKFRequest aRequest, boolean async, boolean forResponse, boolean aTerminate, int aDepth) {
            mRequest = aRequest;
            mAsync = async;
            mForResponse = forResponse;
            mName = null;
            mValue = null;
            mHasChildren = null;
            mTerminateRecursion = aTerminate;
            mDepth = aDepth;
        }
        
        /**
         * mTerminateRecursion is set to true, but processRequest never reaches that flag for named
         * nodes.
         */
        public RequestOperation(String aName, Object aValue, Boolean aHasChildren, int aDepth) {
            mName=aName;
            mValue = aValue;
            mRequest = null;
            mAsync = false;
            mForResponse = false;
            mHasChildren = aHasChildren;
            mTerminateRecursion = true;
            mDepth = aDepth;
        }
        
        /**
         * Only async operations get a handle; the rest stay null and are issued synchronously when
         * processRequest reaches them.
         */
        public void doAsync(INKFRequestContext aContext)throws Exception {
            if(mAsync) {
                mAsyncHandle = aContext.issueAsyncRequest(mRequest);
            }
        }
        
        public void processRequest(HDSBuilder b, INKFRequestContext context, boolean tolerant)throws Exception {
            if(mName != null) {
                b.pushNode(mName, mValue);
            } else {
                Object rep ;
                try {
                if(mAsyncHandle != null) {
                    // forResponse asks for the response object rather than just the
                    // representation.
                    if(mForResponse) {
                        rep = mAsyncHandle.joinForResponse();
                    } else {
                        rep = mAsyncHandle.join();
                    }
                } else {
                    if(mForResponse) {
                        rep = context.issueRequestForResponse(mRequest);
                    } else {
                        rep = context.issueRequest(mRequest);
                    }
                }
                } catch(NKFException e) {
                    // In tolerant mode the error becomes an "HRL-ERROR" node at this position, and
                    // later operations still run.
                    if(tolerant) {
                        b.pushNode("HRL-ERROR",e);
                        return;
                    }else {
                        throw e;
                    }
                }
                if(rep instanceof IHDSNode) {
                    IHDSNode n = null;
                    if(mTerminateRecursion) {
                        n = (IHDSNode)rep;
                    } else {
                        // Without @terminate a tree result is run through boot, so requests nested
                        // in the response are evaluated too, with the same tolerant setting.
                        n = boot((IHDSNode)rep,context,tolerant);
                    }
                    // An unnamed result root is dropped and only its children are imported, so no
                    // empty wrapper node appears.
                    if(n.getName()!= null) {
                        b.importNode(n);
                    } else {
                        IHDSNode[] children = n.getChildren();
                        for(IHDSNode child : children) {
                            b.importNode(child);
                        }
                    }
                } else {
                    // Results that are not trees are wrapped in an "HRL-RESULT" node.
                    b.pushNode("HRL-RESULT",rep);
                }
            }
        }
    }
    
    /**
     * Turns a "request" node into a DOM document and builds the request from it, with the kernel
     * logger passed to RequestBuilder.
     */
    private static INKFRequest createRequestFor(IHDSNode aRequest, INKFRequestContext aContext) throws Exception {
        Document d = HDSFactory.toDOM(aRequest);
        RequestBuilder b = new RequestBuilder(d,aContext.getKernelContext().getKernel().getLogger());
        return b.buildRequest(aContext, null, null);
    }
}
