package org.dorvitor.lang.math;

import org.matheclipse.parser.client.ast.ASTNode;

/**
 * A parsed calculator expression and whether it calls the random function, so that consumers can
 * tell Rand[...] expressions apart from repeatable ones.
 */
public class CompiledCalcExpression
    {
    private final ASTNode mExpression;
    private final Boolean mRandom;

    /**
     * aRandom is a Boolean, so it may be null, and toString then prints "random=null".
     */
    public CompiledCalcExpression(ASTNode aExpression, Boolean aRandom)
        {
        mExpression = aExpression;
        mRandom = aRandom;
        }

    @Override
    public String toString()
        {
        return "CompiledCalcExpression[" + mExpression + ", random=" + mRandom + "]";
        }
    }
