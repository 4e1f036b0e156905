package org.dorvitor.ext.system.representation.impl;

import java.util.Map;

import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.urii.IMetaRepresentation;

/**
 * Holder for one module's hash, hierarchy and three lookup maps. The getters return the maps
 * themselves, so changes made through them show up here.
 */
public class RepSingleModule {
    // Contains the unique hash key of this module
    private String mHash;
    // XML hierarchy mirroring the underlying object tree
    private IHDSNode mHierarchy;
    // Map mapping hash --> (ref, metadata)
    private Map<String, Object> mHashedItems;
    // Maps ref --> hash
    private Map<Object, String> mHashForRef;
    // Maps element id --> hash
    private Map<String, String> mHashForElement;
    
    public RepSingleModule(String aHash, IHDSNode aHierarchy, Map<String, Object> aHashedItems, Map<Object, String> aHashForRef, Map<String, String> aHashForElement) {
        mHash = aHash;
        mHierarchy = aHierarchy;
        mHashedItems = aHashedItems;
        mHashForRef = aHashForRef;
        mHashForElement = aHashForElement;
    }
    
    // Convenience class for populating the hashedItems map for components which have metadata
    // attached.
    public static class HashedItem {
        /**
         * Pairs a component with its metadata. RepAllModules.getItem returns one field or the
         * other, depending on whether metadata was requested.
         */
        public Object mRef;
        public IMetaRepresentation mMeta;
        
        public HashedItem(Object aRef, IMetaRepresentation aMeta) {
            mRef = aRef;
            mMeta = aMeta;
        }
    }
    
    public String getHash() {
        return mHash;
    }
    
    public IHDSNode getHierarchy() {
        return mHierarchy;
    }
    
    public Map<String, Object> getItems() {
        return mHashedItems;
    }
    
    public Map<Object, String> getRefs() {
        return mHashForRef;
    }
    
    public Map<String, String> getElements() {
        return mHashForElement;
    }    
    
    @Override
    public String toString() {
        return mHierarchy.toString();
    }
}
