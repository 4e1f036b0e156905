/*
 * Builds a description of every deployed module, with its spaces, physical endpoints and elements,
 * as a node tree plus lookup maps keyed by short generated hash strings. onSource picks a path
 * from its arguments. With "moduleHash" it builds one module's RepSingleModule. With activeType
 * "moduleList", generateWhole issues one asynchronous active:moduleList request per module and
 * merges the results into a RepAllModules. The other two activeTypes source that aggregate and
 * return its hierarchy or the aggregate itself. Module hashes come from cached maps that
 * initialise rebuilds when the module manager's sync time changes, and child hashes extend their
 * parent's hash, so each hash encodes its path.
 */
package org.dorvitor.ext.system.accessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.ext.system.representation.impl.RepAllModules;
import org.dorvitor.ext.system.representation.impl.RepSingleModule;
import org.dorvitor.layer0.boot.IModule;
import org.dorvitor.layer0.boot.ModuleManager;
import org.dorvitor.layer0.boot.ModuleSourceWithLevel;
import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.meta.IModuleMeta;
import org.dorvitor.layer0.meta.IPhysicalEndpointMeta;
import org.dorvitor.layer0.meta.IPrototypeMeta;
import org.dorvitor.layer0.meta.IRepresentationMeta;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.layer0.meta.impl.DefaultModuleMeta;
import org.dorvitor.layer0.meta.impl.PhysicalEndpointMetaImpl;
import org.dorvitor.layer0.nkf.INKFAsyncRequestHandle;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.representation.impl.HDSNodeImpl;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.endpoint.IStandardEndpoint;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.IMetaRepresentation;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.ISpaceWithIdentity;

public class ModuleListAccessor extends StandardAccessorImpl
    {
    /**
     * Identity map from each IModule to its hash string. initialise replaces it whole rather than
     * editing it, and it is read only through the synchronized lookup methods.
     */
    private Map mModuleToHash;
    /**
     * Reverse of mModuleToHash, keyed by hash string. putUniqueHash fills it, so two modules whose
     * source strings hash alike still get distinct keys.
     */
    private Map mHashToModule;
    /**
     * Module manager sync time at which the two maps were last built. A different current value
     * tells initialise that the module list has changed.
     */
    private long mLastSync;

    /**
     * constructor.
     */
    public ModuleListAccessor()
        {
        // Mutable instance state is limited to the three hash fields, and they are only touched
        // from the synchronized getters.
        declareThreadSafe();
        declareName("Module List");
        declareDescription("lists all modules and their contexts");
        declareSourceRepresentation(IRepDeployedModules.class);
        declareSourceRepresentation(IReadableBinaryStreamRepresentation.class);
        }

    /**
     * @see org.dorvitor.module.standard.endpoint.StandardAccessorImpl#onSource(org.dorvitor.layer0.nkf.INKFRequestContext)
     */
    @Override
    public void onSource(INKFRequestContext aContext) throws Exception
        {
        // The META requests for spaces and elements must not resolve against a caller's CWU.
        aContext.setCWU(null);

        // This argument form is the one generateWhole uses for its per-module sub-requests, so the
        // branch also serves as the worker for the full list.
        boolean part = aContext.getThisRequest().argumentExists("moduleHash");

        if(part)
            {
            String moduleHash = aContext.getThisRequest().getArgumentValue("moduleHash");
            generateSingleModuleRep(moduleHash, aContext);
            }
        else
            {
            // Only three activeType values are handled, and every branch creates its own response.
            String type = aContext.getThisRequest().getArgumentValue("activeType");

            if (type.equals("moduleList"))
                { // Generate a modules list that includes all module properties.
                generateWhole(aContext);

                }
            else if (type.equals("moduleListDoc"))
                { // Return the hierarchy of the module list as a document.
                // The aggregate comes through a request for active:moduleList, the identifier
                // generateWhole's sub-requests use, rather than from calling generateWhole
                // directly. The document form is then that aggregate's hierarchy.
                IRepDeployedModules rep = aContext.source("active:moduleList", IRepDeployedModules.class);

                IHDSNode hierarchy = rep.getHierarchy();

                aContext.createResponseFrom(hierarchy);
                }
            else if (type.equals("moduleListProtoMap"))
                { // The module list answers getPrototypeHashFor(Class) for the prototype map.
                aContext.createResponseFrom(aContext.source("active:moduleList", IRepDeployedModules.class));
                }
            }
        }

    /**
     * @param aContext
     * @throws Exception
     * @throws NKFException
     */
    private void generateWhole(INKFRequestContext aContext) throws Exception
        { 
        // Per-module item maps keyed by module hash. Each map is taken as-is from a joined
        // RepSingleModule.
        Map<String,Map<String,Object>> itemMaps = new HashMap<String,Map<String,Object>>(64);
        // Identity-keyed because the keys are object references (modules, spaces, metas, classes),
        // and an equal but distinct object must not pick up another item's hash.
        Map<Object,String> refToHash = new IdentityHashMap<Object,String>(4096);
        Map<String,String> elementToHash = new HashMap<String,String>(1024);
        // Nameless root with a single "modules" child. That child's children are only set after
        // every sub-request has been joined.
        HDSNodeImpl root = new HDSNodeImpl(null,null);
        HDSNodeImpl modulesNode = new HDSNodeImpl("modules",root);
        root.setChildren(new IHDSNode[]{modulesNode});
        List<IHDSNode> moduleNodes = new ArrayList<IHDSNode>();

        ModuleManager mm = ModuleManager.getSingleton();
        List<IModule> modules = mm.getModules();
        List<INKFAsyncRequestHandle> handles = new ArrayList<INKFAsyncRequestHandle>(modules.size());
        // All requests are issued before any is joined, so every module's build is outstanding
        // before the first wait.
        for(Iterator i = modules.iterator(); i.hasNext(); )
            { 
            IModule module = (IModule)i.next();
            // Calls initialise first, so the hash used in the request matches what
            // getModuleForHash will find when the sub-request runs, unless the module list changes
            // in between.
            String moduleHash = getHashForModule(module);
            INKFRequest req = aContext.createRequest("active:moduleList");
            req.addArgument("moduleHash", moduleHash);
            req.setRepresentationClass(RepSingleModule.class);
            handles.add(aContext.issueAsyncRequest(req));
            }
        
        for(Iterator<INKFAsyncRequestHandle> i = handles.iterator(); i.hasNext(); )
            { 
            INKFAsyncRequestHandle handle = i.next();
            // join blocks until that module's representation is ready. Handles are joined in issue
            // order, so module nodes keep the module manager's order.
            RepSingleModule rep = (RepSingleModule)handle.join(); 
            Map<String,Object> items = rep.getItems();
            itemMaps.put(rep.getHash(),items);
            
            // mergeMap overwrites on equal keys. For elementToHash, which is keyed by identifier
            // text, an identifier defined in several modules ends up with the hash from the last
            // module joined.
            mergeMap(refToHash,rep.getRefs());
            mergeMap(elementToHash,rep.getElements());
            
            // Each single-module hierarchy has one "module" node under its root. These nodes are
            // moved under the shared "modules" node.
            for(IHDSNode n : rep.getHierarchy().getChildren())
                moduleNodes.add(n);
            }
       
        modulesNode.setChildren(moduleNodes);
        
        IRepDeployedModules result = new RepAllModules(root,itemMaps,refToHash,elementToHash);
        
        INKFResponse resp = aContext.createResponseFrom(result);
        resp.setMimeType("text/xml");

    }


    /**
     * @param aBase
     * @param aAdditions
     */
    private void mergeMap(Map aBase, Map aAdditions)
        {
        // Copies every entry of aAdditions into aBase. When a key exists in both, put replaces the
        // base value with the added one.
        for(Iterator i = aAdditions.entrySet().iterator(); i.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) i.next();
            aBase.put(entry.getKey(),entry.getValue());
            }
        }

    /**
     * Adds a node only for each field that is non-null, so absent metadata leaves no empty node
     * behind.
     */
    private void outputMeta(HDSBuilder b, IMetaRepresentation aMeta)
        {
        String name = aMeta.getName();
        if (name != null)
            {
            b.addNode("name",name);
            }
        String desc = aMeta.getDescription();
        if (desc != null)
            {
            b.addNode("desc",desc);
            }
        IIdentifier icon = aMeta.getIcon();
        if (icon != null)
            {
            b.addNode("icon",icon);
            }
        IIdentifier hrd = aMeta.getHumanReadableDocumentation();
        if (hrd != null)
            {
            b.addNode("hrd",hrd);
            }
        }
    
    /**
     * @param b
     * @param aMeta
     */
    private void outputMeta(HDSBuilder b, IModuleMeta aMeta)
        {
        // The source identifier is written as text before the version and the generic fields.
        String source = aMeta.getSource().toString();
        if (source != null)
            {
            b.addNode("source",source);
            }
        String version = aMeta.getVersion();
        if (version != null)
            {
            b.addNode("version",version);
            }

        // The cast selects the IMetaRepresentation overload, which appends name, desc, icon and
        // hrd after source and version.
        outputMeta(b,(IMetaRepresentation)aMeta);
        }

    private void generateSingleModuleRep(String aModuleHash, INKFRequestContext aContext) throws IOException
        {
        HDSBuilder b = new HDSBuilder();
        
        // The trailing slash makes top-level space hashes read moduleHash + "/" + one character,
        // for example "Qz/K".
        String hashBase = aModuleHash + "/";

        // Fresh per-call state, so concurrent single-module builds share no maps.
        ModuleListState state = new ModuleListState(aContext,hashBase);

        IModule module = getModuleForHash(aModuleHash);
        b.pushNode("module");
        b.addNode("hash", aModuleHash);
        
        // Run level comes from the manager's registered-module map, looked up by this module's
        // source and cast to ModuleSourceWithLevel.
        b.addNode("runlevel", ((ModuleSourceWithLevel)ModuleManager.getSingleton().getRegisteredModules().get(module.getSource())).getLevel());

        Object meta = module.getMeta();
        if (meta == null)
            { // No module meta available, generate it from the module itself.
            // A module without its own meta still gets name, version and identifier fields through
            // DefaultModuleMeta built from the module.
            meta = new DefaultModuleMeta (module);
            }
        
        outputMeta(b,(IModuleMeta)meta);
        b.addNode("version", ((IModuleMeta)meta).getVersion());
        b.addNode("id", ((IModuleMeta)meta).getIdentifier());

        RepSingleModule.HashedItem hi = new RepSingleModule.HashedItem (module, (IMetaRepresentation) meta);

        // Registers the module under its own hash in both maps, so the module resolves by hash and
        // by reference just as spaces and endpoints do.
        state.mHashedItems.put(aModuleHash, hi);
        state.mHashForRef.put(module, aModuleHash);
        
        // Loop through each of the spaces calling writeSpace() to create the
        // tree of hierarchy and parts for each.

        b.pushNode("spaces");
        ISpace[] spaces = module.getSpaces();
        boolean moduleProblems = false;
        // The compound |= always calls writeSpace, so every space is written even after an earlier
        // one reported a problem.
        for (int j = 0; j < spaces.length; j++)
            {
            ISpace space = spaces[j];
            moduleProblems |= writeSpace(space, b, state);
            }
        b.popNode();
        
        // Holds the first space that writeSpace found public, in the depth-first order in which
        // spaces are numbered.
        if(state.mPublicSpace != null)
            b.addNode("publicSpaceHash",state.mPublicSpace);
        
        // Include module problem flag.
        if(!moduleProblems)
            {
            // The module's own "problem" field is checked only when no space reported one. In both
            // cases the output is the same marker node.
            IRequestResponseFields moduleFields = ((IModuleMeta)meta).getAdditionalFields();  
            moduleProblems |= moduleFields.getValue("problem") != null;
            }

        if (moduleProblems)
            b.addNode("problem",null);
        
        b.popNode();
        
        // Bundles the tree with the three state maps. generateWhole later merges these maps across
        // modules.
        RepSingleModule result = new RepSingleModule(aModuleHash,b.getRoot(),state.mHashedItems,state.mHashForRef,state.mHashForElement);
        INKFResponse resp = aContext.createResponseFrom(result);
        resp.setHeader("visualizer_ignore", Boolean.TRUE);
        resp.setMimeType("text/xml");
        }
    
    /**
     * Mutable state for one module build, passed through the mutually recursive writeSpace and
     * writeMappings calls.
     */
    private static class ModuleListState
        {   
        public Map<String,Object> mHashedItems = new HashMap<String,Object>(128);
        public Map<Object,String> mHashForRef = new IdentityHashMap<Object,String>(128);
        public Map<String,String> mHashForElement = new HashMap<String,String>(64);
        
        public INKFRequestContext mContext;
        /**
         * Hash of the first public space, or null when none has been found yet.
         */
        public String mPublicSpace;

        /**
         * Prefix for the next hash. It starts as moduleHash + "/", and writeSpace swaps in a
         * space's own hash while that space's mappings and nested spaces are written.
         */
        public String mHashBase;
        
        /**
         * One counter for the whole module, nested spaces included. Spaces are numbered
         * depth-first in the order writeSpace visits them, so each gets a different starting hash
         * code.
         */
        private int mSpaceIndex;
        
        public ModuleListState(INKFRequestContext aContext, String aHashBase)
            {
            mContext = aContext;
            mHashBase = aHashBase;
            }
        
        public int getNextSpaceIndex()
            {
            return mSpaceIndex++;
            }
        }

    /**
     * @param aSpace the space for which we are to write out information
     * @param b the HDSBuilder which will be used to write the data
     * @param aState the current state of this document
     * @return true if there is a problem retrieving any data for the space 
     */
    private boolean writeSpace(ISpace aSpace, HDSBuilder b, ModuleListState aState)
        {
        
        // Loop through each space and write out the space meta and declaration.
        INKFRequestContext context = aState.mContext;
        // First make a request to the space to get the meta data for it.
        ISpaceMeta spaceMeta;
        try
            {
            // An empty identifier with verb 256, scoped to the space itself, asks the space for an
            // ISpaceMeta describing it.
            INKFRequest req = context.createRequest("");
            req.setVerb(256);
            
            IRequestScopeLevel parentRctx = context.getKernelContext().getThisKernelRequest().getRequestScope();
            
            // The scope is built from aSpace and the current request's scope, which directs this
            // request at aSpace instead of the caller's space.
            IRequestScopeLevel rctx = RequestScopeLevelImpl.createOrphanedRootScopeLevel(aSpace, parentRctx);
            req.setRequestScope(rctx);
            req.setRepresentationClass(ISpaceMeta.class);
            spaceMeta = (ISpaceMeta)context.issueRequest(req);
            }
        catch(NKFException e)
            {
            // On failure the space is logged and reported as a problem. No space node is written
            // and no space index is consumed.
            context.logFormatted(1,"EX_GET_META_FAILED",new Object[]{aSpace,Utils.throwableToString(e)});
            return true;
            }

        // Start creating the structure for the space, start by adding in its
        // name and description.
        b.pushNode("space");

        RepSingleModule.HashedItem hi = new RepSingleModule.HashedItem (aSpace, spaceMeta);
        // The space index is scattered and rendered as one base62 character after the current
        // base. For example, base "Qz/" becomes "Qz/K", and if that key is taken, the next code is
        // tried.
        String hashString = putUniqueHash(aState.mHashBase,aState.getNextSpaceIndex(),1,hi,aState.mHashedItems);
        
        aState.mHashForRef.put(aSpace,hashString);
        // The space and its meta both map to the same hash, so a lookup by either object finds the
        // space.
        aState.mHashForRef.put(spaceMeta,hashString);
        
        boolean spaceProblems = false;
        
        b.addNode("hash", hashString);
        String identifier = "";
        
        boolean isPublic = false;
        
        if (aSpace instanceof ISpaceWithIdentity)
            {
            ISpaceWithIdentity spi = (ISpaceWithIdentity)aSpace;
            if (spi.getIdentifier() != null)
                { // Anonymous spaces may return a null identifier even though
                  // they are ISpaceWithIdentity.
                
                identifier = spi.getIdentifier().toString();
                b.addNode("id", identifier);
                b.addNode("version", spi.getVersion());
                
                // The space counts as public when the kernel returns a space for this identifier
                // over the exact version range [version, version].
                ISpaceWithIdentity spaceFromKernel = getKernel().getSpace(spi.getIdentifier(), spi.getVersion(), spi.getVersion());
                isPublic = spaceFromKernel != null;
                
                }
            }
        // Spaces without identity, and those whose identifier is null, are always written as not
        // public.
        b.addNode("public", isPublic);
        
        // Write out the space meta.
        outputMeta(b,spaceMeta);
        
        // Only the first public space is kept. Both operands are plain booleans, so & gives the
        // same result as &&.
        if(isPublic & aState.mPublicSpace == null)
            aState.mPublicSpace = hashString;
        
        // Write out all the physical endpoint mappings in the space.
        // First update the hashBase with the hashed reference to the
        // current space, and restore it afterwards for the spaces that follow
        String hashBase = aState.mHashBase;
        // While this space's mappings and nested spaces are written, they hash under this space's
        // hash. A nested space therefore gets this hash plus one character, for example "Qz/K"
        // becomes "Qz/KP".
        aState.mHashBase = hashString;
        spaceProblems |= writeMappings(aSpace, spaceMeta, b, aState);
        // Restoring the base lets the next sibling space hash under the same parent prefix as this
        // one.
        aState.mHashBase = hashBase;

        // Include space problem flag.
        if(!spaceProblems)
            {
            // As with modules, the space's own "problem" field is consulted only when nothing
            // nested reported a problem.
            IRequestResponseFields spaceFields = spaceMeta.getAdditionalFields();  
            spaceProblems |= spaceFields.getValue("problem") != null;
            }

        if (spaceProblems)
            b.addNode("problem",null);
        
        b.popNode();
        
        return spaceProblems;
        }

    /**
     * writes the mappings in each individual space.
     *
     * @param aSpace
     * @param b
     */
    private boolean writeMappings(ISpace aSpace, ISpaceMeta aSpaceMeta, HDSBuilder b, ModuleListState aState)
        {
        INKFRequestContext context = aState.mContext;
        // The element list is index-aligned: index l gives a physical endpoint, an identifier and
        // a delegated space for the same element.
        ISpaceElements elements = aSpaceMeta.getElements();
        
        int s = elements.size();
        
        boolean problems = false;
        
        // try and find all the physical mappings used by this space
        IEndpoint physicalEndpoint;
        // Distinct physical endpoints in first-seen order. Several elements may share one
        // endpoint.
        List<IEndpoint> physicalEndpoints = new ArrayList<IEndpoint>();
        
        // Endpoint and element hashes sit one level below the space, separated by "/".
        String elementHashBase = aState.mHashBase + "/";
        
        IRequestScopeLevel parentRctx = context.getKernelContext().getThisKernelRequest().getRequestScope();
        
        // Built once and reused for every element meta request in this space.
        IRequestScopeLevel rctx = RequestScopeLevelImpl.createOrphanedRootScopeLevel(aSpace, parentRctx);
        
        for (int l = 0; l < s; l++)
            {
            physicalEndpoint = elements.getPhysicalEndpoint(l);
            // Each endpoint is handled at its first element index only. The inner loop covers all
            // of that endpoint's elements at once.
            if (!physicalEndpoints.contains(physicalEndpoint))
                {
                physicalEndpoints.add(physicalEndpoint);
                
                IPhysicalEndpointMeta peMeta = new PhysicalEndpointMetaImpl(physicalEndpoint);
                
                RepSingleModule.HashedItem hi = new RepSingleModule.HashedItem (physicalEndpoint, peMeta);
                // The first element index l is scattered into two base62 characters, for example
                // "Qz/K/" plus "a3". Probing moves on if the key is already used.
                String epHashString = putUniqueHash(elementHashBase,l,2,hi,aState.mHashedItems);
                
                aState.mHashForRef.put(physicalEndpoint,epHashString);
                aState.mHashForRef.put(peMeta,epHashString);
                
                // check for problems
                boolean mappingProblems = false;
                IRequestResponseFields elementFields = peMeta.getAdditionalFields();  
                if(elementFields.getValue("problem") != null)
                    mappingProblems = true;
                
                // Scans every element and picks those whose physical endpoint is the same object
                // as the one being written.
                for (int i = 0; i < s; i++)
                    {
                    
                    if (elements.getPhysicalEndpoint(i) == physicalEndpoint)
                        {
                        IIdentifier elementId = elements.getIdentifier(i); 
                        if(elementId != null)
                            {
                            String idString = elementId.toString();
                            try
                                {
                                // Asks for the element's meta by its identifier, in this space's
                                // scope, with the same verb 256 used for space meta.
                                INKFRequest req = context.createRequest(idString);
                                req.setVerb(256);
                                req.setRequestScope(rctx);
                                req.setRepresentationClass(IMetaRepresentation.class);
                                IMetaRepresentation elementMeta = (IMetaRepresentation)context.issueRequest(req);
                                
                                // Element hashes are base plus identifier text, not scattered
                                // codes. A second element with the same identifier in this space
                                // replaces the first in mHashedItems.
                                String elementHash = elementHashBase + idString;
                                
                                aState.mHashedItems.put(elementHash, elementMeta);
                                aState.mHashForRef.put(elementMeta, elementHash);
                                
                                ISpace partDelegation = elements.getDelegatedSpace(i);
                                
                                
                                // Only elements not delegated to another space are recorded by
                                // identifier, so an element is attributed to the space that
                                // defines it.
                                if(partDelegation == null || partDelegation == aSpace)
                                    aState.mHashForElement.put(idString,elementHash);
                                   
                                String type;
                                if (elementMeta instanceof IEndpointMeta)
                                    type = "endpoint";
                                else if (elementMeta instanceof IPrototypeMeta)
                                    {
                                    type = "prototype";
                                    // The prototype class object itself becomes an identity key,
                                    // so the class can later be looked up to find this element's
                                    // hash.
                                    aState.mHashForRef.put(((IPrototypeMeta)elementMeta).getPrototypeClass(), elementHash);
                                    }
                                else if (elementMeta instanceof IRepresentationMeta)
                                    {
                                    type = "representation";
                                    IRepresentationMeta rm = (IRepresentationMeta)elementMeta;
                                    Class impClass = rm.getImplementation();
                                    // As with identifier lookup, the implementation class is only
                                    // claimed for elements not delegated elsewhere.
                                    if(partDelegation == null || partDelegation == aSpace)
                                        aState.mHashForRef.put(impClass, elementHash);
                                    }
                                else
                                    type = "";

                                if (elementMeta != null)
                                    {
                                    // Include element problems flag.
                                    elementFields = elementMeta.getAdditionalFields();  
                                    if(elementFields.getValue("problem") != null)
                                        {
                                        // No node is pushed per endpoint or element, so this
                                        // marker lands directly in the current space node, once
                                        // per faulty element.
                                        b.addNode("problem",null);
                                        mappingProblems = true;
                                        }
                                    
                                    }
                                }
                            catch(NKFException e)
                                {
                                // A failed element is logged and flagged, and the scan continues
                                // with the remaining elements.
                                context.logFormatted(1,"EX_GET_ELEMENT_META_FAILED",new Object[]{idString,aSpace,Utils.throwableToString(e)});
                                problems = true;
                                }
                            }
                        }
                    
                    }
                
                if(mappingProblems) problems = true;
                
                }
            }
        

        
        // For each of the unique PhysicalEndpoints call into their writeSpaces() methods to
        // work out if there are spaces available on that endpoint.
        
        b.pushNode("spaces");
        
        // Only standard endpoints can expose nested spaces. Each nested space is written
        // recursively into this space's "spaces" node, with the current base still set to this
        // space's hash.
        for (Iterator j = physicalEndpoints.iterator(); j.hasNext();)
            {
            IEndpoint pe = (IEndpoint) j.next();
            if (pe instanceof IStandardEndpoint)
                {
                IStandardEndpoint spe = (IStandardEndpoint) pe;
                try
                    {
                    ISpace[] subspaces = spe.getSpaces(context);
                    for (int i = 0; i < subspaces.length; i++)
                        {
                        ISpace subspace = subspaces[i];
                        problems |= writeSpace(subspace, b, aState);
                        }
                    }
                catch (Exception e)
                    {
                    // Any failure while listing or writing nested spaces is logged and flagged.
                    // The remaining endpoints are still processed.
                    context.logRaw(1,Utils.throwableToString(e));
                    problems = true;
                    }
                }
            }
        
        b.popNode();
        
        return problems;
        }
    
    
    /**
     * @param aModule
     * @return String hash code for the supplied module
     */
    private synchronized String getHashForModule(IModule aModule)
        {
        // Both getters hold the instance lock, so a rebuild and the read that follows it happen
        // together.
        initialise();
        return (String)mModuleToHash.get(aModule);
        }
    
    /**
     * @param aHash
     * @return IModule that is stored by this hash..
     */
    private synchronized IModule getModuleForHash(String aHash)
        {
        initialise();
        return (IModule)mHashToModule.get(aHash);
        }


    /**
     * Initialise data.
     */
    private void initialise()
        {
        ModuleManager mm = ModuleManager.getSingleton();
        long lastSync = mm.getLastSyncTime();
        // Rebuilds when no maps exist yet or the sync time differs. New maps are filled completely
        // and then swapped in.
        if (mModuleToHash == null || lastSync != mLastSync)
            { // module list has changed.
            Map moduleToHash = new IdentityHashMap(64);
            Map hashToModule = new HashMap(64);

            Iterator i = mm.getModules().iterator();
            while (i.hasNext())
                {
                IModule module = (IModule) i.next();
                // Use the hashCode of the source string directly.
                int moduleHash = module.getSource().toString().hashCode();
                String hashString = putUniqueHash("", moduleHash, 2, module, hashToModule);
                moduleToHash.put(module, hashString);
                }
            mModuleToHash = moduleToHash;
            mHashToModule = hashToModule;
            mLastSync = lastSync;
            }
        }
    
    
    /**
     * Creates a unique hash string with an initial hash point at the supplied hashcode
     * and length aSize. Writes the hash into the supplied aMap. If the hashcode and length
     * result in an already used hash then the next available hash in the space is found,
     * generated and written to the aMap.
     * @param aBase the base string that precedes the hash  in the map.
     * @param aHashcode the starting hashcode to use. (scattered with Utils.scatterHash(int hash)).
     * @param aSize base62 string length.
     * @param aValue the value to write to the map.
     * @param aMap the map to use for storing hashed values.
     * @return the hash created, 
     */
    private String putUniqueHash(String aBase, int aHashCode, int aSize, Object aValue, Map aMap)
        {
        // Scatters the seed, then tries successive codes. A put that returns an earlier value
        // means the key was taken, so that value is put back and the code is incremented. The
        // first key that had no value is returned with aValue stored.
        aHashCode = Utils.scatterHash(aHashCode);
        while (true)
            {
            String hashString = aBase + hashString(aHashCode, aSize);
            Object existing = aMap.put(hashString, aValue);
            if (existing == null)
                {
                return hashString;
                }
            else
                {
                // Putting the displaced value back leaves the existing owner of the key unchanged.
                aMap.put(hashString, existing);
                // The lowest base62 digit is written first, so one step usually changes only the
                // first character, for example "Kb" to "Lb".
                ++aHashCode;
                }
             }
        }
    
    /**
     * 
     * Uses repeat division and mod to represent an integer value using base
     * aSize character positions.
     * 
     * @param aHash the hashcode to represent as a string.
     * @param aSize the number of characters to use.
     * @return a string of length aSize that represents aHash.
     */
    private String hashString(int aHash, int aSize)
        {
        // Negative codes are negated, so a code and its negation give the same string.
        if (aHash < 0)
            aHash = -aHash;
        final int N = 62; // 26 upper + 26 lower + 10 numeric
    
        char[] result = new char[aSize];
        for (int i = 0; i < aSize; i++)
            {
            // Digits go least significant first, and anything beyond aSize digits is dropped. For
            // example, 63 with size 2 gives 1,1 → "BB", 27 gives 27,0 → "bA", and 3844 gives "AA",
            // the same as 0.
            int d = aHash % N;
            int c;
            if (d < 26)
                {
                c = 'A' + d;
                }
            else if (d < 52)
                {
                c = 'a' + d - 26;
                }
            else
                {
                // Digit values 52 to 61 map to '0' to '9'.
                c = '0' + d - 26 - 26;
                }
            result[i] = (char) c;
            aHash /= N;
            }
        return new String(result);
        }

    }
