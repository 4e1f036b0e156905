package org.dorvitor.ext.system.representation;

import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.urii.IMetaRepresentation;

/**
 * A representation of modules that are deployed for the current
 * DorviTor instance. This is a utility representation that provides
 * a number of convenient utility methods to map from the component
 * or metadata instances back to a hash string
 */

public interface IRepDeployedModules {

    /**
     * Convenience method to look up a prepared hash of a component
     * @param aComponent the component to find
     * @return the hash of component
     */
    public String hashForComponent(Object aComponent);
    
    /**
     * Convenience method to look up a prepared component given it's hash
     * @param aHash the hash expected a component to exist for
     * @return the component instance
     */    
    public Object componentForHash(String aHash);

    /**
     * Convenience method to return the metadata for a given hash
     */
    public IMetaRepresentation metadataForHash(String aHash);
    
    /**
     * Convenience method to get the hash for a metadata object
     */
    public String hashForMetadata(IMetaRepresentation aMeta);   

    /**
     * Return the hash for a given class, depending on interface implementation
     */
    public String hashForClass(Class aClass);
    
    /**
     * Return the hash for a given id for a space or an endpoint
     */
    public String hashForSpaceElement(String aSpaceElementId);   
    
    /**
     * Returns an IHDSNode with metadata about loaded modules/etc
     */
    public IHDSNode getHierarchy();    
}
