/*
 * Pairs an endpoint's meta with the arguments fixed for it, so the rest can be offered and checked
 * as inputs. getInitialArgs lists the meta's arguments that have no hard-wired value, each with
 * its argument type's name. validateInputs looks each submitted input up among the meta's
 * identifier parts and runs the validator for its type; names the meta lacks are treated as
 * REPRESENTATION. A null hard-wired map is replaced by an empty one.
 */
package org.dorvitor.lang.ncode;

import org.dorvitor.container.IMessages;
import org.dorvitor.lang.ncode.editor.IValueValidator;
import org.dorvitor.lang.ncode.editor.ValueValidatorFactory;
import org.dorvitor.layer0.meta.IEndpointArgumentMeta;
import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.meta.impl.MetadataUtils;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.util.OrderedCheapMultiStringMap;

/**
 * An endpoint's meta with the arguments hard-wired for it: the other arguments are its inputs,
 * each validated by the validator of its argument type.
 */
public class EndpointMetaWrapper
{
    private final IEndpointMeta mMeta;
    private final OrderedCheapMultiStringMap mHardWired;

    public EndpointMetaWrapper(IEndpointMeta aMeta, OrderedCheapMultiStringMap aHardWiredArgs, INKFRequestContext aContext)
    {
        mMeta = aMeta;
        // A null map becomes an empty one, so the lookup at 428 needs no null check and then
        // treats every argument as an input.
        mHardWired = aHardWiredArgs == null ? new OrderedCheapMultiStringMap() : aHardWiredArgs;
    }

    public IEndpointMeta getMeta()
    {
        return mMeta;
    }

    public OrderedCheapMultiStringMap getHardWiredArgs()
    {
        return mHardWired;
    }

    /** input with one arg (name and type t) for each argument that is not hard-wired. */
    public IHDSNode getInitialArgs()
    {
        HDSBuilder b = new HDSBuilder();
        b.pushNode("input");
        for (IEndpointArgumentMeta arg : mMeta.getArguments())
        {
            // An argument counts as hard-wired when the map holds any value for its name: with
            // arguments a and b and a hard-wired, the result is input with one arg of name b and
            // b's type.
            if (mHardWired.get(arg.getName()) == null)
            {
                b.pushNode("arg");
                b.addNode("name", arg.getName());
                b.addNode("t", arg.getArgumentType().name());
                b.popNode();
            }
        }
        b.popNode();
        return b.getRoot();
    }

    /** For each input (a child of the inputs document), its name with valid and, when invalid, a message. */
    public IHDSNode validateInputs(IHDSNode aInputs, IMessages aMessages)
    {
        HDSBuilder b = new HDSBuilder();
        b.pushNode("validation");
        // Only the first child of aInputs is read and its children are the inputs; if aInputs has
        // no children, indexing the empty array throws.
        for (IHDSNode input : aInputs.getChildren()[0].getChildren())
        {
            IEndpointArgumentMeta arg = MetadataUtils.getEndpointIdentifierPart(mMeta, input.getName());
            b.pushNode(input.getName());
            // String.valueOf makes a null input value the text "null" before it is validated.
            b.importChildren(validator(arg == null ? IEndpointArgumentMeta.ArgumentType.REPRESENTATION : arg.getArgumentType()).validate(String.valueOf(input.getValue())));
            b.popNode();
        }
        b.popNode();
        return b.getRoot();
    }

    private static IValueValidator validator(IEndpointArgumentMeta.ArgumentType aType)
    {
        ValueValidatorFactory f = ValueValidatorFactory.getInstance();
        // REPRESENTATION and any other type not listed fall to the default, which returns
        // mNoValidation.
        switch (aType)
        {
            case XML: return f.mXMLValidation;
            case HDS: return f.mHDSValidation;
            case URI: return f.mURIValidation;
            case BOOLEAN: return f.mBooleanValidation;
            case INTEGER: return f.mIntegerValidation;
            case FLOAT: return f.mFloatValidation;
            case POJO: return f.mPOJOValidation;
            default: return f.mNoValidation;
        }
    }
}
