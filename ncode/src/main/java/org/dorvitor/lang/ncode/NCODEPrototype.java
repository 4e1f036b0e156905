package org.dorvitor.lang.ncode;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.module.standard.endpoint.ConfiguredEndpointImpl;

/**
 * The ncode prototype: an instance's config parameter (a cde document of flows) becomes its
 * NCODEConfig, whose flows are the instance's elements; an optional dynamicImport parameter is the
 * identifier that answers the dynamic import settings.
 */
public class NCODEPrototype extends ConfiguredEndpointImpl
{
    public NCODEPrototype()
    {
        declareThreadSafe();
    }

    @Override
    protected IConfig createConfig(INKFRequestContext aContext) throws Exception
    {
        // The config parameter is sourced as an HDS tree on every createConfig call.
        IHDSNode config = aContext.source("param:config", IHDSNode.class);
        Object dynamicImport = getParameter("dynamicImport");
        // A missing dynamicImport parameter passes null; any other value is passed as its
        // toString, whatever its type.
        return new NCODEConfig(config, this, aContext, dynamicImport == null ? null : dynamicImport.toString());
    }
}
