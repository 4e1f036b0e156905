package org.dorvitor.lang.ncode;

import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.meta.impl.MetadataUtils;

/**
 * Helpers of the ncode runtime.
 */
public class Utils
{
    /**
     * An argument that the flow's grammar does not declare as an active argument (a part captured
     * from the identifier, such as activeType) is text, not an identifier, so it is passed by value.
     */
    public static boolean shouldConvertArgumentToString(IEndpointMeta aFlowMeta, String aArgumentName)
    {
        // True when the grammar has no identifier part of that name; a declared part stays a
        // reference.
        return MetadataUtils.getEndpointIdentifierPart(aFlowMeta, aArgumentName) == null;
    }
}
