/*
 * Endpoint that parses the "operand" text with the grammar given as "operator", starting at the
 * rule named by "startrule", and returns the resulting HDS tree. An optional "filter" argument
 * lists node names to leave out of the tree.
 */
package org.dorvitor.lang.antlr;

import org.dorvitor.layer0.meta.impl.SourcedArgumentMetaImpl;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer1.representation.IDeterminateStringRepresentation;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class AntlrJavaRuntime extends StandardAccessorImpl
  {
  public AntlrJavaRuntime()
    {
    declareThreadSafe();

    // The operator is sourced as a compiled grammar representation, not as text.
    Class[] reps = new Class[1];
    reps[0] = AntlrGrammarRepresentation.class;
    declareArgument(new SourcedArgumentMetaImpl("operator",null,null,reps));
    // A new array is used for the three string arguments so the operator's declaration is not
    // changed.
    reps = new Class[1];
    reps[0] = IDeterminateStringRepresentation.class;
    declareArgument(new SourcedArgumentMetaImpl("startrule",null,null,reps));
    declareArgument(new SourcedArgumentMetaImpl("filter",null,null,reps));
    declareArgument(new SourcedArgumentMetaImpl("operand",null,null,reps));
    declareSourceRepresentation(IHDSNode.class);
    }

  public void onSource(INKFRequestContext aContext) throws Exception
    {
    AntlrGrammarRepresentation grammar = aContext.source("arg:operator",AntlrGrammarRepresentation.class);
    String startrule = aContext.source("arg:startrule",IDeterminateStringRepresentation.class).getString();
    String input = aContext.source("arg:operand",IDeterminateStringRepresentation.class).getString();
    String filter = null;
    // Without a filter argument, null is passed and parse keeps every node.
    if(aContext.getThisRequest().argumentExists("filter"))
      {
      filter = aContext.source("arg:filter",IDeterminateStringRepresentation.class).getString();
      }
    IHDSNode parseTree = grammar.parse(input, startrule, aContext, filter);
    aContext.createResponseFrom(parseTree);
    }
  }
