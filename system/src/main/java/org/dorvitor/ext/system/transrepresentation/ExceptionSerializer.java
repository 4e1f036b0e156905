/*
 * Turns a Throwable and its cause chain into XML: a root ex element holding one nested ex element
 * per frame. The result is a String, a parsed HDS node or UTF-8 bytes, depending on the requested
 * class. In debug, onTransrept also fetches the deployed-module list so subrequest frames can
 * carry space and endpoint hashes. writeStack walks the chain through writeFrame. A subrequest
 * frame also writes the causes that follow it inside itself, and returns their count so writeStack
 * skips them.
 */
package org.dorvitor.ext.system.transrepresentation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.impl.HDSFactory;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.dorvitor.request.IRequest;
import org.dorvitor.scheduler.RequestFrameError;
import org.dorvitor.scheduler.RequestFrameException;
import org.dorvitor.scheduler.SubrequestError;
import org.dorvitor.scheduler.SubrequestException;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.IDorviTorThrowable;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.impl.DorviTorError;
import org.dorvitor.urii.impl.DorviTorException;
import org.dorvitor.util.Utils;

public class ExceptionSerializer extends StandardTransreptorImpl {

	public ExceptionSerializer() {
		super();
		declareThreadSafe();
		declareName("ExceptionSerializer");
		declareDescription("serializes a DorviTorException");
		declareFromRepresentation(Throwable.class);
		declareToRepresentation(IReadableBinaryStreamRepresentation.class);
		declareToRepresentation(IHDSNode.class);
		declareToRepresentation(String.class);
	}

	public void onTransrept(INKFRequestContext aContext) throws Exception {
		//get primary
        Throwable t = (Throwable) aContext.getThisRequest().getPrimary();

        // check if we have a KernelException with a null message; if so 
        // decompose to cause
        if (t instanceof DorviTorException) {
            DorviTorException nke = (DorviTorException) t;
            // Only a DorviTorException with an id containing "NKFException" and a null message is
            // replaced, and only by its direct cause. If that cause is null, the output is just
            // the empty root element.
            if (nke.getId().contains("NKFException") && nke.getMessage()==null) {
                t = t.getCause(); 
            }
        }
        
        IRepDeployedModules dmr = null;
        // Outside debug, aDMR stays null and every hash lookup below is skipped, so subrequest
        // frames show only the text forms of space and endpoint.
        if (aContext.getKernelContext().getKernel().inDebug()) {
            dmr = aContext.source("active:moduleList", IRepDeployedModules.class);
        }
        Object representation=null;
        Class to = aContext.getThisRequest().getRepresentationClass();
        if (to==String.class) {
           Writer w = new StringWriter(1024);
           writeAll(t, w, dmr);
           representation = w.toString();
        } else if (to.isAssignableFrom(IHDSNode.class)) {
    		ByteArrayOutputStream  baos = new ByteArrayOutputStream(1024);
            Writer w = new OutputStreamWriter(baos,"UTF-8");
            writeAll(t, w, dmr);
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            representation = HDSFactory.parseXML(bais);
        } else {
	    	ByteArrayOutputStream  baos = new ByteArrayOutputStream(1024);
	        Writer w = new OutputStreamWriter(baos,"UTF-8");
	        writeAll(t, w, dmr);
	        representation = new ByteArrayRepresentation(baos,"UTF-8");
        }
       
    	//set response to new representation
        aContext.createResponseFrom(representation).setMimeType("text/xml");
	}

    private void writeAll(Throwable aThrowable, Writer aWriter, IRepDeployedModules aDMR) throws IOException {
        XMLUtils.writeOpenTag(aWriter, "ex");
        writeStack(aThrowable, aWriter, aDMR);
        XMLUtils.writeCloseTag(aWriter, "ex");
        // Needed by both byte branches: OutputStreamWriter buffers characters, and without the
        // flush the byte buffer could be incomplete when it is read.
        aWriter.flush();
    }

    private void writeStack(Throwable aThrowable, Writer aWriter, IRepDeployedModules aDMR) throws IOException {
        Throwable t = aThrowable;
        //Now iterate through all causes filling in details
        while (t != null) {
            // Example: SubrequestException S with causes A, then B, then a RequestFrameException
            // R. S writes A and B inside its own frame and returns 2. The step below moves to A,
            // and the loop steps past A and B, so R is written next as its own frame.
            int skip = writeFrame(t, aWriter, aDMR);
            t = t.getCause();

            //a subrequest frame has already written the causes following it,
            //so advance past those causes to avoid writing them again.
            for(int i=0;i<skip;i++) {
                t = t.getCause(); 
            }
        }
    }

    private static int writeFrame(Throwable aThrowable, Writer aWriter, IRepDeployedModules aDMR) throws IOException {
    	int skip=0;
        // The close tag comes after any subrequest causes, so those frames nest inside this one.
        XMLUtils.writeOpenTag(aWriter, "ex");
        if (aThrowable instanceof IDorviTorThrowable) {
            IDorviTorThrowable nkt = (IDorviTorThrowable)aThrowable;
            XMLUtils.writeEscaped(aWriter, "id",nkt.getId());
            if (aThrowable.getMessage() != null) {
                XMLUtils.writeEscaped(aWriter, "message",aThrowable.getMessage());
            }
            // A DorviTor throwable gets its Java stack only when it asks for it; a non-DorviTor
            // throwable always gets one.
            if (nkt.showNativeStack()) {
                Utils.writeNativeStack(aThrowable, aWriter, -1);
            }
            if (nkt instanceof DorviTorException) {
                ((DorviTorException)nkt).writeAdditionalFieldsAsXML(aWriter,-1);
            }
            else if (nkt instanceof DorviTorError) {
            	((DorviTorError)nkt).writeAdditionalFieldsAsXML(aWriter,-1);
            }

            if (aThrowable instanceof SubrequestException) {
                skip=writeSubrequestException((SubrequestException)aThrowable, aWriter, aDMR);
            }
            else if (aThrowable instanceof SubrequestError) {
                skip=writeSubrequestError((SubrequestError)aThrowable, aWriter, aDMR);
            }
        }
        else {
            // Non-DorviTor throwables use their class name as the id and always include the
            // native stack.
            XMLUtils.write(aWriter, "id",aThrowable.getClass().getName());
            if (aThrowable.getMessage() != null) {
                XMLUtils.writeEscaped(aWriter, "message",aThrowable.getMessage());
            }
            Utils.writeNativeStack(aThrowable, aWriter, -1);
        }
        
        XMLUtils.writeCloseTag(aWriter, "ex");
							
		return skip;
    }

    private static int writeSubrequestException(SubrequestException aSRE, Writer aWriter, IRepDeployedModules aDMR) throws IOException {
    	return innerWriteSubRequestFrame(aSRE.getRequestee(), aSRE.getRequestOut(), aSRE.getEndpointIdentifier(), aSRE.getCause(), aWriter, aDMR);
    }
    
    private static int writeSubrequestError(SubrequestError aSRE, Writer aWriter, IRepDeployedModules aDMR) throws IOException {
        return innerWriteSubRequestFrame(aSRE.getRequestee(), aSRE.getRequestOut(), aSRE.getEndpointIdentifier(), aSRE.getCause(), aWriter, aDMR);
    }

    private static int innerWriteSubRequestFrame(Object aRequestee, IRequest aRequestOut, IIdentifier aEndpointId, Throwable aCause, Writer aWriter, IRepDeployedModules aDMR) throws IOException {
    	String endpointToString = null;
    	String physicalEndpointHash = null;
    	
    	// Determine Physical Space and Endpoint
		endpointToString = aRequestee.toString();
    	
		//now compute the endpoint and space hashes (module list is only available in debug).
		physicalEndpointHash = aDMR != null ? aDMR.hashForComponent(aRequestee) : null;

    	String spaceHash = null;
    	String spaceToString = null;

		// Prefer the space derived from the physical endpoint hash, otherwise
		// fall back to the space of the subrequest
		if (physicalEndpointHash != null) {
			// The physical hash must contain '/', otherwise substring(0, -1) throws. Example:
			// "a/b/c" gives space "a/b". For "a/b", the prefix "a" has no '/', so the whole "a/b"
			// is used as the space hash.
			int i = physicalEndpointHash.lastIndexOf('/');
	    	spaceHash = physicalEndpointHash.substring(0, i);
	    	
	        // if the hash doesn't contain any other '/' then it is itself a system space
	        if (spaceHash.indexOf('/') == -1) {
	            spaceHash = physicalEndpointHash;
	        }
	    	
	    	ISpace ctx = (ISpace) aDMR.componentForHash(spaceHash);
	    	
	    	spaceToString = ctx.toString();
	    } 
		else {
			// Without a physical hash, the space comes from the scope of the outgoing request. Its
			// hash is looked up only when the module list is present.
			ISpace ctx = aRequestOut.getRequestScope().getSpace();
	    	spaceHash = aDMR != null ? aDMR.hashForComponent(ctx) : null;
	    	spaceToString = ctx.toString();
	    }
    	 
		if (spaceHash != null) {
            XMLUtils.write(aWriter, "spaceHash", spaceHash);
		}
        XMLUtils.writeEscaped(aWriter, "space",spaceToString);

		XMLUtils.writeEscaped(aWriter, "endpoint", endpointToString);
        if (physicalEndpointHash != null) {
            XMLUtils.writeEscaped(aWriter, "endpointHash", physicalEndpointHash);
        }
        
    	// Using Endpoint Id to form Logical hash
        if (aEndpointId != null) {
        	// Joins space hash and id, e.g. "a/b" and "ep" give "a/b/ep". The result is written
        	// only when the space hash is known. A non-null metadata name found under it replaces
        	// the raw id as logicalEndpoint.
        	String logicalEndpointHash = spaceHash + "/" + aEndpointId.toString();
        	if (spaceHash != null) {
        		XMLUtils.writeEscaped(aWriter, "logicalEndpointHash", logicalEndpointHash);
        	}
        	String logicalEndpointToString = aEndpointId.toString();
        	IEndpointMeta meta = aDMR != null ? (IEndpointMeta)aDMR.metadataForHash(logicalEndpointHash) : null;
        	if (meta != null) {
        		String name = meta.getName();
        		if (name != null) {
        			logicalEndpointToString = name;
        		}
        	}
        	XMLUtils.writeEscaped(aWriter, "logicalEndpoint", logicalEndpointToString);
        }

        //no need to recurse here as we are just using the exception to get the subsequent cause frames
    	int skip=0;
        Throwable t = aCause;
        // Causes are written as flat frames until a RequestFrameException, a RequestFrameError or
        // the end of the chain. The count tells writeStack how many to step past.
        while(t!=null && !(t instanceof RequestFrameException) && !(t instanceof RequestFrameError)) {
            writeFrame(t,aWriter,aDMR);
        	t = t.getCause();
        	skip++;
        }
        
        return skip;    
    }
}
