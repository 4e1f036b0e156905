/*
 * Compiles an identifier grammar supplied as an XML document and then either parses a given
 * identifier against it or builds an identifier from named parts, returning the outcome as an HDS
 * tree rooted at "results". onSource builds the grammar through EndpointMetaBuilder. If the
 * grammar XML fails to parse, the validation errors become the response and no parse or construct
 * is attempted. Otherwise the "identifier" argument selects onParse and, failing that, "parts"
 * selects onConstruct, so identifier wins when both are present.
 */
package org.dorvitor.ext.system.accessor;

import org.dorvitor.container.IMessages;
import org.dorvitor.layer0.bnf.GrammarParseException;
import org.dorvitor.layer0.meta.GrammarException;
import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.meta.IIdentifierGrammar;
import org.dorvitor.layer0.meta.impl.EndpointMetaBuilder;
import org.dorvitor.layer0.meta.impl.MetadataUtils;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.util.OrderedCheapMultiStringMap;
import org.dorvitor.layer0.util.PairList;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class GrammarRuntimeEndpoint extends StandardAccessorImpl
   {
   
   public GrammarRuntimeEndpoint()
      {
      this.declareThreadSafe();
      }

   @Override
   public void onSource(INKFRequestContext aContext) throws Exception
      {
      IMessages messages = aContext.getKernelContext().getKernel().getLogger();
      
      // Stays null when grammar parsing fails, which later skips both the parse and the construct
      // branches.
      IIdentifierGrammar grammar = null;
      try
         {
         Document grammarDoc = aContext.source("arg:grammar", Document.class);
         EndpointMetaBuilder epm = new EndpointMetaBuilder();
         // parseGrammar fills the builder from the grammar's root element, and getMeta then yields
         // the metadata whose identifier grammar is used below.
         MetadataUtils.parseGrammar(grammarDoc.getDocumentElement(), epm, messages);
         IEndpointMeta meta = epm.getMeta(messages);
         grammar = meta.getIdentifierGrammar();
         }
      catch (GrammarParseException e)
         {
         // Only GrammarParseException is caught here; any other exception from this block leaves
         // onSource.
         IHDSNode errors = onParseErrors(e);
         aContext.createResponseFrom(errors);
         }
      
      // If neither "identifier" nor "parts" is given, this method creates no response of its own.
      if (grammar != null)
         {
         if (aContext.getThisRequest().argumentExists("identifier"))
            {
            String identifier = aContext.source("arg:identifier", String.class);
            IHDSNode parsed = onParse(grammar, identifier);
            aContext.createResponseFrom(parsed);
            }
         else if (aContext.getThisRequest().argumentExists("parts"))
            {
            OrderedCheapMultiStringMap parts = aContext.source("arg:parts", OrderedCheapMultiStringMap.class);
            IHDSNode constructed = onConstruct(grammar, parts, messages);
            aContext.createResponseFrom(constructed);
            }
         }
      }

   /**
    * Reports whether the whole identifier matches, then lists each name/value pair the grammar
    * extracts, in map order, as results/parts/part. A GrammarException from parse propagates to
    * the caller rather than being recorded in the tree.
    */
   private IHDSNode onParse(IIdentifierGrammar grammar, String identifier) throws GrammarException
      {
      HDSBuilder builder = new HDSBuilder();
      builder.pushNode("results", null);
      builder.addNode("matches", grammar.matches(identifier));
      builder.pushNode("parts", null);
      OrderedCheapMultiStringMap map = grammar.parse(identifier);
      
      for (int i = 0; i < map.size(); i++)
         {
         builder.pushNode("part", null);
         builder.addNode("name", map.getKey(i));
         builder.addNode("value", map.getValue(i));
         builder.popNode();
         }
      
      // The two pops close "parts" and then "results", so getRoot returns the complete tree.
      builder.popNode();
      builder.popNode();
      return builder.getRoot();
      }
   
   /**
    * Echoes the supplied parts before attempting construction, so the caller sees its input even
    * when construction fails. A GrammarException from construct is recorded as a "construct-error"
    * node instead of propagating.
    */
   private IHDSNode onConstruct(IIdentifierGrammar grammar, OrderedCheapMultiStringMap parts, IMessages messages) throws GrammarException
      {
      HDSBuilder builder = new HDSBuilder();
      builder.pushNode("results", null);
      builder.pushNode("parts");
      
      for (int i = 0; i < parts.size(); i++)
         {
         builder.pushNode("part", null);
         builder.addNode("name", parts.getKey(i));
         builder.addNode("value", parts.getValue(i));
         builder.popNode();
         }

      // Closes "parts", so that "constructed" or "construct-error" becomes its sibling under
      // "results".
      builder.popNode();
      
      try
         {
         String identifier = grammar.construct(parts, messages);
         builder.addNode("constructed", identifier);
         }
      catch (GrammarException e)
         {
         builder.addNode("construct-error", e.getMessage());
         }
      builder.popNode();
      return builder.getRoot();
      }
   
   /**
    * Turns each validation error into an error node. Value1 of each pair is cast to the DOM Node
    * where the error occurred and rendered as a path, and value2 is cast to the message string.
    */
   private IHDSNode onParseErrors(GrammarParseException aException)
      {
      HDSBuilder builder = new HDSBuilder();
      builder.pushNode("results", null);
      builder.pushNode("errors", null);
      PairList pl = aException.getValidationErrors();
      for (int i = 0; i < pl.size(); i++)
         {
         builder.pushNode("error", null);
         Node loc = (Node) pl.getValue1(i);
         builder.addNode("loc", XMLUtils.getPathFor(loc));
         String msg = (String) pl.getValue2(i);
         builder.addNode("msg", msg);
         builder.popNode();
         }
      builder.popNode();
      builder.popNode();
      return builder.getRoot();
      }
   
   }
