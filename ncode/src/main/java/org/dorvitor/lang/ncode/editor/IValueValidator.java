package org.dorvitor.lang.ncode.editor;

import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;

/**
 * Checks a value typed into the editor: VALID, or valid false with a message.
 */
public abstract class IValueValidator
{
    /**
     * One shared node holding only valid set to true, built once when the class loads.
     */
    public static final IHDSNode VALID;
    static
    {
        HDSBuilder b = new HDSBuilder();
        b.addNode("valid", true);
        VALID = b.getRoot();
    }

    public abstract IHDSNode validate(String aValue);
}
