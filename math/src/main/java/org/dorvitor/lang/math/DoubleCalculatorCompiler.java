/*
 * Turns a source string into a CompiledCalcExpression by parsing it with one shared
 * DoubleEvaluator and flagging whether the text contains "Rand[".
 */
package org.dorvitor.lang.math;

import org.matheclipse.parser.client.ast.ASTNode;
import org.matheclipse.parser.client.eval.DoubleEvaluator;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer1.representation.IDeterminateStringRepresentation;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;

public class DoubleCalculatorCompiler extends StandardTransreptorImpl 
    {
    /**
     * One evaluator instance serves every call on this object, and only its parse method is used.
     */
    DoubleEvaluator mEngine = new DoubleEvaluator();
    
    public DoubleCalculatorCompiler()
        {
        // Declares CompiledCalcExpression as the representation this transreptor produces.
        declareToRepresentation(CompiledCalcExpression.class);
        }
    
    @Override
    public void onTransrept(INKFRequestContext context) throws Exception 
        {
        IDeterminateStringRepresentation dsr = (IDeterminateStringRepresentation)context.sourcePrimary(IDeterminateStringRepresentation.class);
        String s = dsr.getString();
        // Parsing runs before the response is built, so text that fails to parse throws and no
        // response is created.
        ASTNode result = mEngine.parse(s);

        //cheeky RegEX to detect the random function
        Boolean isRandom = s.matches(".*Rand\\[.*");
        
        context.createResponseFrom(new CompiledCalcExpression(result,isRandom));
        }

    }
