/*
 * Holds an editor palette made of groups of items keyed by id, plus a lookup of every item by its
 * palette id. An item added to an unknown group goes into a built-in Ungrouped group that sorts
 * last. getPaletteAsHDS writes the non-empty groups sorted by their order, and each group lists
 * its items sorted by item order. getPaletteItem finds an item by id or throws a formatted
 * exception.
 */
package org.dorvitor.lang.ncode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dorvitor.layer0.meta.IEndpointArgumentMeta;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.util.OrderedCheapMultiStringMap;

public class PaletteRepresentation
{
    private Map<String, IPaletteItem> mItemsById;
    private Map<String, PaletteGroup> mGroupsById;
    private PaletteGroup mOrphanGroup;

    public PaletteRepresentation()
    {
        mItemsById = new HashMap<>();
        mGroupsById = new HashMap<>();
        // The Integer.MAX_VALUE order places the orphan group after any group with a smaller
        // order, and it is written out only if it holds items.
        mOrphanGroup = new PaletteGroup("orphaned", "Ungrouped", "this group contains all endpoints without groups defined", Integer.MAX_VALUE);
        mGroupsById.put(mOrphanGroup.mId, mOrphanGroup);
    }

    public PaletteGroup addGroup(String aId, String aName, String aDesc, int aOrder)
    {
        PaletteGroup g = new PaletteGroup(aId, aName, aDesc, aOrder);
        // Adding a group with an id that already exists replaces the earlier group in the map.
        mGroupsById.put(aId, g);
        return g;
    }

    public void addEndpoint(String aGroupId, IPaletteItem aItem, INKFRequestContext aContext) throws NKFException
    {
        // find the group
        PaletteGroup group = mGroupsById.get(aGroupId);
        if (group == null)
        {
            // An unknown or null group id sends the item to the Ungrouped group instead of
            // failing.
            group = mOrphanGroup;
        }

        // add the item to the group
        group.addItem(aItem);

        // add the item for global lookup
        mItemsById.put(aItem.getPaletteId(), aItem);
    }

    public IHDSNode getPaletteAsHDS()
    {
        HDSBuilder b = new HDSBuilder();
        // HashMap values come out in no fixed order, so the groups are sorted by order before
        // writing, and empty groups are skipped.
        List<PaletteGroup> groups = new ArrayList<>(mGroupsById.values());
        Collections.sort(groups);

        b.pushNode("group__A");
        for (PaletteGroup group : groups)
        {
            if (!group.isEmpty())
            {
                group.serializeTo(b);
            }
        }
        b.popNode();

        return b.getRoot();
    }

    public IPaletteItem getPaletteItem(String aId, INKFRequestContext aContext) throws NKFException
    {
        IPaletteItem result = mItemsById.get(aId);
        // An unknown id raises EX_NCODE_RUNTIME, with the id passed as the message argument.
        if (result == null) throw aContext.createFormattedException("EX_NCODE_RUNTIME", "MSG_NCODE_PALETTE_NO_ITEM", null, null, new Object[]{aId});
        return result;
    }

    /**
     * Items are Comparable so groups can sort them; LogicalEndpointPaletteItem compares them by
     * getOrder.
     */
    public static interface IPaletteItem extends Comparable<IPaletteItem>
    {
        int getOrder();

        String getEndpointId();

        String getPaletteId();

        void serializeTo(HDSBuilder aB);

        IHDSNode validateInputs(IHDSNode aInputs, INKFRequestContext aContext) throws Exception;

        IBinaryStreamRepresentation getIcon(INKFRequestContext aContext) throws Exception;

        IHDSNode validateValue(String aValue);

        OrderedCheapMultiStringMap getHardWiredInputs();

        IEndpointArgumentMeta.ArgumentType getInputType(String aInputName);

        String getDocumentation();
    }

    private static class PaletteGroup implements Comparable<PaletteGroup>
    {
        private final String mId;
        private final String mName;
        private final String mDesc;
        private final int mOrder;
        private final List<IPaletteItem> mItems;

        public PaletteGroup(String aId, String aName, String aDesc, int aOrder)
        {
            mId = aId;
            mName = aName;
            mDesc = aDesc;
            mOrder = aOrder;
            mItems = new ArrayList<>();
        }

        public void addItem(IPaletteItem aItem)
        {
            mItems.add(aItem);
            // The list is sorted again after every add, so it always stays in item order.
            Collections.sort(mItems);
        }

        public boolean isEmpty()
        {
            return mItems.size() == 0;
        }

        public int compareTo(PaletteGroup o)
        {
            // Integer.compare handles the orphan group's Integer.MAX_VALUE order without
            // wrap-around.
            return Integer.compare(mOrder, o.mOrder);
        }

        public void serializeTo(HDSBuilder aB)
        {
            aB.pushNode("group");
            aB.addNode("id", mId);
            aB.addNode("name", mName);
            aB.addNode("desc", mDesc);

            aB.pushNode("endpoint__A");
            // Sorts a copy, so mItems itself is left untouched during serialization.
            List<IPaletteItem> items = new ArrayList<>(mItems);
            Collections.sort(items);

            for (IPaletteItem item : items)
            {
                item.serializeTo(aB);
            }
            aB.popNode();

            aB.popNode();
        }
    }
}
