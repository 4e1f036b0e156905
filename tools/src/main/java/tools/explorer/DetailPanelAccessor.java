/*
 * Builds the explorer's detail panel for one deployed component. With a "hash" argument, the
 * component's metadata is turned into a DOM and run through an XSLT stylesheet, together with the
 * hashes of its resource space and parent. Before the transform, two optional stylesheet arguments
 * are added when available: wiki-style human readable documentation with its links rewritten, and,
 * for representations, the best matching javadoc page. Without a hash, a static title document is
 * returned instead. Either way the response is given an expiry of 0.
 */
package tools.explorer;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.boot.IModule;
import org.dorvitor.layer0.meta.IRepresentationMeta;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.IMetaRepresentation;
import org.dorvitor.urii.ISpace;
import org.dorvitor.xml.xda.DOMXDA;
import org.dorvitor.xml.xda.IXDAIterator;
import org.w3c.dom.Document;

public class DetailPanelAccessor extends StandardAccessorImpl
    {

    public void onSource(INKFRequestContext context) throws Exception
        {
        INKFRequestReadOnly reqIn = context.getThisRequest();
        String hash = reqIn.getArgumentValue("hash");

        Object rep = null;

        if (hash != null)
            {
            String moduleHash = reqIn.getArgumentValue("module");
            String spaceHash  = reqIn.getArgumentValue("space");

            IRepDeployedModules deployedModules = context.source("active:moduleList", IRepDeployedModules.class);

            String resourceSpaceHash = getResourceSpaceHash(moduleHash, spaceHash, deployedModules);

            ISpace resourceSpace = (ISpace)deployedModules.componentForHash(resourceSpaceHash);

            IMetaRepresentation meta = deployedModules.metadataForHash(hash);

            int slash = hash.lastIndexOf('/');
            // The parent is the hash up to its last '/': "m/s/e" gives "m/s", and a hash with no
            // '/' gives an empty string.
            String parentHash = (slash>=0)?hash.substring(0, slash):"";

            Document metaDoc = (Document)context.transrept(meta, Document.class);

            //resolve relative resources against this endpoint's source
            context.setCWU(context.getRuntimeSourceIdentifier());

            // The transform request is built first and gains optional "hrd" and "javadoc"
            // arguments below; it is issued only after both lookups are done. "deployed" is passed
            // by identifier, the other values by value.
            INKFRequest  req = context.createRequest("active:xslt");
            req.addArgument("operator", "res:/tools/explorer/styleMeta2.xsl");
            req.addArgumentByValue("resourceSpaceHash", resourceSpaceHash);
            req.addArgumentByValue("parentHash", parentHash);
            req.addArgumentByValue("operand", metaDoc);
            req.addArgument("deployed", "active:moduleListDoc");
    
            // Without human readable documentation the "hrd" argument is left out.
            IIdentifier id = meta.getHumanReadableDocumentation();
    
            if (id != null)
                {
                INKFRequest hrdReq = context.createRequest(id.toString());
                // The documentation identifier is resolved in the component's resource space, not
                // in this endpoint's space, and is fetched as a String for the wiki parser.
                IRequestScopeLevel hrdRctx = RequestScopeLevelImpl.createNonDurableScopeLevel(resourceSpace, context.getKernelContext().getThisKernelRequest().getRequestScope());
                hrdReq.setRequestScope(hrdRctx);
                hrdReq.setRepresentationClass(String.class);
    
                INKFResponseReadOnly hrdResp = context.issueRequestForResponse(hrdReq);
    
                // The wiki text becomes an XHTML string with "/" as its link base; the wiki links
                // in it are rewritten below.
                INKFRequest docReq = context.createRequest("active:wikiParser/XHTML");
                docReq.addArgumentByValue("operand", hrdResp.getRepresentation());
                docReq.setRepresentationClass(String.class);
                docReq.addArgument("base", "/");
    
                String hrdString = (String)context.issueRequest(docReq);
    
                // Maps wiki document names to the id of the book that holds them.
                Map bookmap = (Map)context.source("active:documentBookMap");
                //now rewrite wiki links
                Pattern pattern = Pattern.compile("./wiki/(.*?)\\\"");
                // The regex matches any character followed by "/wiki/", then lazily captures the
                // document name up to the first quote. The closing quote is part of the match,
                // which is why each replacement below ends with one.
                Matcher m = pattern.matcher(hrdString);
                
                int start = 0;
                while (m.find(start))
                    {
                    String document = m.group(1);

                    String sub=null;
                    // A name that is a space element links to its explorer page. Otherwise "Foo"
                    // becomes "../bk/Foo" when the book map gives "bk", or stays "./Foo".
                    String elementHash = deployedModules.hashForSpaceElement(document);
                    if (elementHash != null)
                        {
                        // hit for endpoint space element
                        sub="/tools/explore2/"+elementHash+'"';
                        }
                    else
                        {
                        // no hit so look up the book of the document instead
                        String bookId = (String)bookmap.get(document);
                        if (bookId == null)
                            {
                            sub="./"+document+'"';
                            }
                        else
                            {
                            sub="../"+bookId+"/"+document+'"';
                            }
                        }
                    // replaceFirst rescans from the start of the text, so it replaces this match
                    // only because every earlier match has already been rewritten.
                    hrdString = m.replaceFirst(sub);
                    
                    // The offset is read from the match just replaced, before reset swaps in the
                    // new text, so the next search starts at the inserted link.
                    start = m.start();
                    m.reset(hrdString);
                    }
                
                req.addArgumentByValue("hrd", hrdString);
                }
        
            // for representations look up the javadoc of the implementation class
            if (meta instanceof IRepresentationMeta)
                {
                IRepresentationMeta rm = (IRepresentationMeta)meta;
                String implName = rm.getImplementation().getName();

                // search for the implName as a javadoc
                INKFRequest subReq = context.createRequest("active:nkseSearch");

                // Searches for a javadoc entry whose title is the implementation class name.
                String search = "title:("+implName+") AND category:javadoc";

                subReq.addArgumentByValue("operand",search);
                subReq.setRepresentationClass(IHDSNode.class);

                IHDSNode sr = (IHDSNode)context.issueRequest(subReq);

                // only the first hit is considered
                IHDSNode firstHit = sr.getFirstNode("/hits/hit");

                if (firstHit != null)
                    {
                    // Only the first hit is scored, and its score must exceed 1.0; a best hit
                    // scoring 0.8 adds no javadoc.
                    float score = Float.parseFloat(firstHit.getFirstValue("score").toString());

                    // only react if hit with score above threshold
                    if (score > 1.0)
                        {
                        String documentID=null;
                        String resolverID=null;

                        // If a field name repeats, the last value wins; both ids must be found for
                        // the page to be resolved.
                        for (IHDSNode field : firstHit.getNodes("field"))
                            {
                            String name = (String)field.getFirstValue("name");
                            if (name.equals("documentID"))
                                {
                                documentID = (String)field.getFirstValue("value");
                                }
                            else if (name.equals("resolverID"))
                                {
                                resolverID = (String)field.getFirstValue("value");
                                }
                            }

                        if (documentID!=null &&  resolverID!=null)
                            {
                            // resolve the hit to the path of the javadoc page
                            subReq = context.createRequest("active:nkseSearchResolver");
                            subReq.addArgumentByValue("documentID", documentID);
                            subReq.addArgumentByValue("resolverID", resolverID);
                            subReq.setRepresentationClass(String.class);
                            String path = (String)context.issueRequest(subReq);

                            INKFResponseReadOnly resp = context.sourceForResponse("res:" + path);

                            // parse the javadoc html into a DOM
                            subReq = context.createRequest("active:tagSoup");
                            subReq.addArgumentFromResponse("operand", resp);
                            subReq.setRepresentationClass(Document.class);

                            Document d = (Document)context.issueRequest(subReq);

                            DOMXDA xda = new DOMXDA(d, true);
                            // The namespace is removed from /html before the unprefixed "//a"
                            // query below.
                            xda.removeNS("/html", "");

                            // replace relative links with full links 
                            int j = path.lastIndexOf("/");
                            // The base is the page's directory: "/api/x/Foo.html" gives "/api/x/",
                            // so a link "Bar.html" becomes "/api/x/Bar.html".
                            String javadocBase = path.substring(0,j+1);

                            IXDAIterator links = xda.iterator("//a");
                                
                            while (links.hasNext())
                                {
                                links.next();
                                // A link with no href, or with an href that URI.create rejects,
                                // throws here; that link is left unchanged and the loop goes on.
                                try 
                                    {
                                    String href = links.getText("@href", false);
                                    // Absolute links and in-page fragments are left as they are.
                                    if (!href.startsWith("#") && !java.net.URI.create(href).isAbsolute())
                                        links.setText("@href", javadocBase + href);
                                    } 
                                catch (Exception e)
                                    {
                                    // ignore
                                    }
                                } 

                            req.addArgumentByValue("javadoc", xda.getDocument());
                            }
                        }
                    }
                }
        
            // Issues the transform with whichever optional arguments were added.
            rep = context.issueRequest(req);
            }
        else
            {
            //resolve relative resources against this endpoint's source
            context.setCWU(context.getRuntimeSourceIdentifier());
            rep = context.source("res:/tools/explorer/title.xml", Document.class);
            }
        
        // Expiry 0 marks the response as expired at once, so it is not reused for later requests.
        context.createResponseFrom(rep).setExpiry(0);
        }

    /**
     * Returns "module/space" when a space hash is given. Otherwise it returns the hash of the
     * module's first public space, or "none" if the module is unknown or has no public spaces.
     */
    private String getResourceSpaceHash(String aModule, String aSpace, IRepDeployedModules aDeployedModules)
        {
        String result;
        if (aSpace != null)
            {
            result = aModule + "/" + aSpace; 
            }
        else
            {
            result = "none";
            IModule module = (IModule)aDeployedModules.componentForHash(aModule);
            if (module != null)
                {
                ISpace[] spaces = module.getPublicSpaces();
                if (spaces.length > 0)
                    {
                    result = aDeployedModules.hashForComponent(spaces[0]);
                    }
                }
            }

        return result;
        }
    
    }
