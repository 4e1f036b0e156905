/*
 * Describes one logical endpoint as an entry in an editing palette, using endpoint metadata found
 * through the deployed-modules representation. The constructor resolves the endpoint's hash and
 * metadata and wraps them together with the hardwired arguments. Optional setters can then change
 * the name, palette id, icon, CSS class, dynamic flag and extra outputs. serializeTo writes the
 * result as an HDS endpoint node. Palette ordering comes from the order passed in, while input
 * validation and input types defer to the wrapped metadata.
 */
package org.dorvitor.lang.ncode;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.lang.ncode.editor.IValueValidator;
import org.dorvitor.layer0.meta.IEndpointArgumentMeta;
import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.meta.impl.MetadataUtils;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.util.OrderedCheapMultiStringMap;
import org.dorvitor.urii.IIdentifier;

public class LogicalEndpointPaletteItem implements PaletteRepresentation.IPaletteItem, Comparable<PaletteRepresentation.IPaletteItem>
{
    /**
     * Identifier of the real endpoint, which never changes; mPaletteId starts equal to it but can
     * be replaced through overrideId.
     */
    private final String mEndpointId;
    private final int mOrder;
    private final EndpointMetaWrapper mEndpointMeta;
    private String mIcon;
    private IHDSNode mAdditionalOutputs;
    private boolean mDynamic;
    private String mName;
    private String mPaletteId;
    private String mClass;

    public LogicalEndpointPaletteItem(String aId, OrderedCheapMultiStringMap aHardwiredArgs, int aOrder, IRepDeployedModules aModules, INKFRequestContext aContext) throws Exception
    {
        mEndpointId = aId;
        mPaletteId = aId;
        mOrder = aOrder;
        // The hash locates the endpoint's metadata here and, below, gives the owning space prefix
        // used in the icon path.
        String hash = aModules.hashForSpaceElement(mEndpointId);
        IEndpointMeta meta = (IEndpointMeta) aModules.metadataForHash(hash);
        mEndpointMeta = new EndpointMetaWrapper(meta, aHardwiredArgs, aContext);
        IIdentifier icon = mEndpointMeta.getMeta().getIcon();
        if (icon != null)
        {
            // Keeps everything up to and including the last slash, so a hash of "a/b/c" gives
            // "a/b/" and the icon path becomes "/tools/cr/a/b/" followed by the icon identifier;
            // with no slash, lastIndexOf gives -1 and the prefix is empty.
            int i = hash.lastIndexOf('/');
            String spaceHash = hash.substring(0, i+1);
            mIcon = "/tools/cr/" + spaceHash + icon.toString();
        }
        else
        {
            mIcon = null;
        }
    }

    public void setAdditionalOutputs(IHDSNode aAdditionalOutputs)
    {
        mAdditionalOutputs = aAdditionalOutputs;
    }

    public void setDynamic()
    {
        mDynamic = true;
    }

    public void setClass(String aClass)
    {
        mClass = aClass;
    }

    public void setIcon(String aIcon)
    {
        mIcon = aIcon;
    }

    public void overrideName(String aName)
    {
        mName = aName;
    }

    public void overrideId(String aId)
    {
        mPaletteId = aId;
    }

    @Override
    public int compareTo(PaletteRepresentation.IPaletteItem o)
    {
        // Sorts by ascending palette order, so lower values appear first within a group.
        return getOrder() - o.getOrder();
    }

    @Override
    public int getOrder()
    {
        return mOrder;
    }

    @Override
    public String getEndpointId()
    {
        return mEndpointId;
    }

    @Override
    public String getPaletteId()
    {
        return mPaletteId;
    }

    @Override
    public void serializeTo(HDSBuilder aB)
    {
        aB.pushNode("endpoint");
        aB.addNode("id", mPaletteId);
        aB.addNode("eid", mEndpointId);
        // A name set through overrideName takes precedence over the metadata name, but the
        // description always comes from the metadata.
        aB.addNode("name", mName != null ? mName : mEndpointMeta.getMeta().getName());
        aB.addNode("desc", mEndpointMeta.getMeta().getDescription());
        // The item is always written as not yet valid.
        aB.addNode("valid", false);
        // The optional flags are written only when they are set, so a missing node means the
        // default value.
        if (mDynamic)
        {
            aB.addNode("isDynamic", true);
        }
        if (mClass != null)
        {
            aB.addNode("cssClass", mClass);
        }
        if (mIcon != null)
        {
            aB.addNode("icon", mIcon);
        }

        // add all args
        aB.importChildren(mEndpointMeta.getInitialArgs());

        // add outputs
        aB.pushNode("output");

        // The main output is a representation whose type is the first declared response class, or
        // java.lang.Object when the metadata declares none.
        aB.pushNode("response");
        aB.addNode("t", IEndpointArgumentMeta.ArgumentType.REPRESENTATION.name());
        Class[] rca = mEndpointMeta.getMeta().getResponseClasses();
        if (rca != null && rca.length>0)
        {
            aB.addNode("s", rca[0].getName());
        }
        else
        {
            aB.addNode("s", "java.lang.Object");
        }
        aB.popNode();

        // Outputs set through setAdditionalOutputs are added next to the response node inside
        // output.
        if (mAdditionalOutputs != null)
        {
            aB.importChildren(mAdditionalOutputs);
        }

        // These two pops close output and then endpoint; pushes and pops must stay balanced, or
        // the next item would be nested in the wrong node.
        aB.popNode();

        aB.popNode();
    }

    @Override
    public IHDSNode validateInputs(IHDSNode aInputs, INKFRequestContext aContext) throws Exception
    {
        return mEndpointMeta.validateInputs(aInputs, aContext.getKernelContext().getKernel().getLogger());
    }

    @Override
    public IBinaryStreamRepresentation getIcon(INKFRequestContext aContext) throws Exception
    {
        // No binary icon is served here; the icon reaches clients only as the path written by
        // serializeTo.
        return null;
    }

    @Override
    public IHDSNode validateValue(String aValue)
    {
        // Every value is accepted as valid.
        return IValueValidator.VALID;
    }

    @Override
    public OrderedCheapMultiStringMap getHardWiredInputs()
    {
        return mEndpointMeta.getHardWiredArgs();
    }

    @Override
    public IEndpointArgumentMeta.ArgumentType getInputType(String aInputName)
    {
        // An argument that is not part of the endpoint's identifier grammar is treated as a
        // representation.
        IEndpointArgumentMeta meta = MetadataUtils.getEndpointIdentifierPart(mEndpointMeta.getMeta(), aInputName);
        if (meta == null) return IEndpointArgumentMeta.ArgumentType.REPRESENTATION;
        return meta.getArgumentType();
    }

    @Override
    public String getDocumentation()
    {
        return null;
    }
}
