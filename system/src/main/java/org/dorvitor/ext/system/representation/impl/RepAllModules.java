package org.dorvitor.ext.system.representation.impl;

import java.util.Map;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.urii.IMetaRepresentation;

/**
 * Lookup over every deployed module. An item hash begins with its owning module's hash, up to the
 * first '/'.
 */
public class RepAllModules  implements IRepDeployedModules {
    // XML hierarchy mirroring the underlying object tree
    private IHDSNode mHierarchy;
    // nested Map mapping module hash --> item hash --> object (ref or metadata)
    private Map<String, Map<String, Object>> mItems;
    // Maps ref --> hash
    private Map<Object, String> mHashForRef;
    // Maps element id --> hash
    private Map<String, String> mHashForElement;
    
    public RepAllModules(IHDSNode aHierarchy, Map<String, Map<String, Object>> aItems, Map<Object, String> aHashForRef, Map<String, String> aHashForElement) {
        mHierarchy = aHierarchy;
        mItems = aItems;
        mHashForRef = aHashForRef;
        mHashForElement = aHashForElement;
    }
    
    public IHDSNode getHierarchy() {
        return mHierarchy;
    }
    
    /**
     * For example, "m/s/e" is looked up in the item map of module "m". A hash without '/' is
     * itself the module key. A HashedItem yields mMeta or mRef. A plain entry is returned only
     * when metadata is requested, and null otherwise.
     */
    private Object getItem(String aHash, boolean aMeta ) {
        Object result = null;
        // Pull the module hash from the start of the hash (the part before the first '/')
        String moduleHash;
        int i = aHash.indexOf('/');
        if (i >= 0) {
            moduleHash = aHash.substring(0, i);
        }
        else {
            moduleHash = aHash;
        }
        // An unknown module hash gives null.
        Map<String, Object> moduleItems = mItems.get(moduleHash);
        if (moduleItems != null) {
            result = moduleItems.get(aHash);
            if (result instanceof RepSingleModule.HashedItem) {
                RepSingleModule.HashedItem hi = (RepSingleModule.HashedItem)result;
                result = aMeta ? hi.mMeta : hi.mRef;
            }
            else if (! aMeta) {
                // we asked for the ref but got meta instead...
                result = null;
            }
        }
        return result;
    }
    
    public Object componentForHash(String aHash) {
        return getItem(aHash, false);
    }     

    public IMetaRepresentation metadataForHash(String aHash) {
        return (IMetaRepresentation)getItem(aHash, true);
    }

    /**
     * Tries an exact class match first. Otherwise it walks the superclasses and the interfaces
     * each one declares directly (getInterfaces does not include super-interfaces). A later match
     * replaces an earlier one only if it extends it. Returns null when nothing matches.
     */
    public String hashForClass(Class aClass) {
        String hash = mHashForRef.get(aClass);
        if (hash == null) {
            Class foundInterface = null;
            
            // Class c is to iterate through the class tree
            for (Class c = aClass; c != null; c = c.getSuperclass()) {
                // Now iterate through the interfaces
                Class[] interfaces = c.getInterfaces();
    
                // iterate the interfaces
                for (int i = 0; i < interfaces.length; i++) {
                    Class interf = interfaces[i];
                    String interfaceHash = mHashForRef.get(interf);
                    if (interfaceHash != null) {
                        if (hash == null) {
                            hash = interfaceHash;
                            foundInterface = interf;
                        }
                        //If the class interface is already set, we must determine if we
                        //need to replace and switch with a more specific if available
                        else if (foundInterface.isAssignableFrom(interf)) {
                            // if the interf is a child of a thing already in the hash, we should use it instead
                            hash = interfaceHash;
                            foundInterface = interf;
                        }
                    }
                }
            }
        }
        return hash;
    }
    
    /**
     * The hash of the prototype element whose instances are of the given class.
     */
    public String getPrototypeHashFor(Class aClass) {
        return hashForClass(aClass);
    }

    public String hashForComponent(Object aComponent) {
        return mHashForRef.get(aComponent);
    }
    
    public String hashForMetadata(IMetaRepresentation aMeta) {
        return mHashForRef.get(aMeta);
    }
    
    public String hashForSpaceElement(String aSpaceElementId) {
        return mHashForElement.get(aSpaceElementId);
    }
    
    @Override
    public String toString() {
        return mHierarchy.toString();
    }    
}
