/*
 * Parses text with a grammar whose generated lexer and parser classes are reached through a class
 * loader, and returns the parse tree as an HDS node tree. parse loads the classes named grammar
 * name plus "LexerWrapper" and "ParserWrapper" by reflection and runs the chosen root rule with a
 * ParseTreeBuilder attached as debug listener. It then checks both error lists and walks the built
 * tree with recurseParseTree, leaving out node names given in the filter. The representation owns
 * its directory of generated files and deletes it when finalized.
 */
package org.dorvitor.lang.antlr;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.Parser;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.debug.DebugEventListener;
import org.antlr.runtime.debug.ParseTreeBuilder;
import org.antlr.runtime.tree.ParseTree;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.util.Utils;

public class AntlrGrammarRepresentation
  {
  /**
   * Loader that resolves the wrapper classes and the generated classes they depend on.
   */
  private final ClassLoader mClassLoader;
  /**
   * Prefix for the class names to load, for example "Expr" gives ExprLexerWrapper and
   * ExprParserWrapper.
   */
  private final String mGrammarName;
  /**
   * Directory of generated files that this object deletes in finalize.
   */
  private final File mDirectory;
 
  /**
   * Payload string that recurseParseTree renames to EPSILON when it appears.
   */
  private static final String EPSILON = "<epsilon>";
  /**
   * Node name for tokens of type -1, the ANTLR 3 end-of-file type; it can also be listed in the
   * filter to drop them.
   */
  private static final String NONAME = "NONAME";
 
  public AntlrGrammarRepresentation(ClassLoader aClassloader, String aGrammarName, File aDirectory)
    {
    this.mClassLoader = aClassloader;
    this.mGrammarName = aGrammarName;
		this.mDirectory = aDirectory;
    }
  
  @Override
  public void finalize()
    {
    // Files are removed first because File.delete on a directory succeeds only when it is empty.
    for(File f: mDirectory.listFiles())
      {
      f.delete();     
      }
    mDirectory.delete();
    }
  
  public IHDSNode parse(String aInput, String aRootRule, INKFRequestContext aContext, String filter) throws Exception
    {
    ANTLRStringStream input = new ANTLRStringStream(aInput);
   
    Class lexerClass = mClassLoader.loadClass(mGrammarName+"LexerWrapper");
    // The lexer wrapper must have a public constructor taking just the request context; it gets
    // its character stream afterwards.
    Constructor ctr = lexerClass.getConstructor(new Class[] { INKFRequestContext.class });
    Lexer lexer = (Lexer)ctr.newInstance(new Object[] { aContext });
   
    lexer.setCharStream(input);
    CommonTokenStream tokens = new CommonTokenStream(lexer);
    ParseTreeBuilder builder = new ParseTreeBuilder(aRootRule);
   
    Class parserClass = mClassLoader.loadClass(mGrammarName+"ParserWrapper");
    // The builder is handed to the parser as its debug listener, so it records rule entries and
    // tokens into a tree while the rule runs.
    ctr = parserClass.getConstructor(new Class[] { TokenStream.class, DebugEventListener.class, INKFRequestContext.class });
    Parser parser = (Parser)ctr.newInstance(new Object[]{tokens,builder, aContext});
   
    // The root rule must be a public method with no parameters; any other name fails with
    // NoSuchMethodException.
    Method method = parserClass.getMethod(aRootRule, null);
    method.invoke(parser, new Object[0]);
   
    //fetch lexer errors from our subclass
    method = lexerClass.getDeclaredMethod("getErrors");
    List<String> lexerErrors = (List<String>)method.invoke(lexer);
    // Errors are checked only after the whole rule has run, and lexer errors are reported before
    // parser errors are looked at.
    if(lexerErrors.size() > 0)
      {
      throw aContext.createFormattedException("EX_ANTLR_LEXER", "MSG_RAW", null,null,new Object[]{Utils.arrayToString(lexerErrors.toArray(), 256)});
      }
    method = parserClass.getDeclaredMethod("getErrors");
    List<String> parserErrors = (List<String>)method.invoke(parser);
    if(parserErrors.size() > 0)
      {
      throw aContext.createFormattedException("EX_ANTLR_PARSER", "MSG_RAW", null,null,new Object[]{Utils.arrayToString(parserErrors.toArray(), 256)});
      }
   
    // The filter is a comma list with no trimming, so "WS,LITERAL" drops both names but "WS,
    // LITERAL" drops WS and " LITERAL".
    Map<String,String> filterMap = new HashMap<String,String>();
    if(filter != null)
      {
      String[] fa = filter.split(",");
      for(String s: fa) filterMap.put(s, s);
      }
   
    String[] tokenNames = parser.getTokenNames();
    // The builder's own top node is skipped; child 0 is the tree of the first rule entered.
    ParseTree pt = (ParseTree) builder.getTree().getChild(0);
    HDSBuilder b = new HDSBuilder();
    recurseParseTree(pt, b, tokenNames, filterMap);
    return b.getRoot();
    }
 
  /**
   * Pushes one node for this tree node and then visits its children, returning whether a node was
   * pushed. A filtered node is never pushed, so its children are never visited and its whole
   * subtree is dropped. Payloads that are neither tokens nor strings are skipped.
   */
  private static boolean recurseParseTree(ParseTree aT, HDSBuilder aB, String[] aTokenNames, Map<String,String> filterMap)
    {
    Object payload = aT.payload;
    boolean hasPushed = false;
    if(payload instanceof Token)
      {
      Token t = (Token)payload;
      int type = t.getType();
      if(type != -1)
        {
        String tokenName = aTokenNames[type];
        String text = t.getText();
        // Literal tokens carry their quoted text as name, for example name "'+'" with text "+",
        // and become LITERAL nodes.
        if(tokenName.equals("'"+text+"'")) tokenName = "LITERAL";
       
        // The filter matches the final name, so the entry LITERAL removes every literal token.
        if(filterMap.get(tokenName)==null)
          {
          aB.pushNode(tokenName, t.getText());
          hasPushed = true;
          }        
        }
      else if (filterMap.get(NONAME)==null) 
        {
        aB.pushNode(NONAME, t.getText());
        hasPushed= true;
        }
      }
    else if(payload instanceof String)
      {
      String pls = payload.toString();
      if(pls.equals(EPSILON)) pls = "EPSILON";

      if(filterMap.get(pls)==null)
        {
        aB.pushNode(pls);
        hasPushed = true;
        }
      }
    else
      {
      return hasPushed;
      }
    boolean needsPop = hasPushed;
    if(hasPushed)      
      {
      for(int i = 0; i < aT.getChildCount(); i++)
        {
        ParseTree child = (ParseTree) aT.getChild(i);
        needsPop = recurseParseTree(child, aB, aTokenNames, filterMap);
        }
      }
    if(hasPushed)
      {
      // Each pushNode is matched by a popNode so the builder returns to this node's parent.
      aB.popNode();
      }
    return hasPushed;
    }
  }
