package org.dorvitor.lang.ncode;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.util.OrderedCheapMultiStringMap;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * active:ncodePalette: builds the palette that its operand names (palette/group rows of id, name,
 * desc, order; palette/endpoint rows of id, group, order and hard-wired arg rows of name and
 * value) from the deployed endpoints, and answers it as HDS; with an item argument it answers that
 * item's validation of the inputs argument.
 */
public class PaletteAccessor extends StandardAccessorImpl
{
    public PaletteAccessor()
    {
        declareThreadSafe();
    }

    @Override
    public void onSource(INKFRequestContext aContext) throws Exception
    {
        IHDSNode spec = aContext.source("arg:operand", IHDSNode.class);
        IRepDeployedModules modules = aContext.source("active:moduleList", IRepDeployedModules.class);
        PaletteRepresentation palette = new PaletteRepresentation();
        for (IHDSNode g : spec.getNodes("/palette/group"))
        {
            // order must be an integer string; a missing or non-numeric value throws
            // NumberFormatException and no palette is answered.
            palette.addGroup((String) g.getFirstValue("id"), (String) g.getFirstValue("name"), (String) g.getFirstValue("desc"), Integer.parseInt((String) g.getFirstValue("order")));
        }
        // All groups are added before any endpoint, so an endpoint may name a group listed after
        // it; an unknown group id lands in the orphan group.
        for (IHDSNode e : spec.getNodes("/palette/endpoint"))
        {
            OrderedCheapMultiStringMap hardWired = new OrderedCheapMultiStringMap();
            // Arg values are kept as their raw node values, not cast to String.
            for (IHDSNode a : e.getNodes("arg")) hardWired.put((String) a.getFirstValue("name"), a.getFirstValue("value"));
            LogicalEndpointPaletteItem item = new LogicalEndpointPaletteItem((String) e.getFirstValue("id"), hardWired, Integer.parseInt((String) e.getFirstValue("order")), modules, aContext);
            palette.addEndpoint((String) e.getFirstValue("group"), item, aContext);
        }
        // The full palette is built even when only one item is wanted, because lookup goes through
        // it; an unknown item id fails there.
        if (aContext.getThisRequest().argumentExists("item"))
        {
            PaletteRepresentation.IPaletteItem item = palette.getPaletteItem(aContext.source("arg:item", String.class), aContext);
            aContext.createResponseFrom(item.validateInputs(aContext.source("arg:inputs", IHDSNode.class), aContext));
        }
        else
        {
            aContext.createResponseFrom(palette.getPaletteAsHDS());
        }
    }
}
