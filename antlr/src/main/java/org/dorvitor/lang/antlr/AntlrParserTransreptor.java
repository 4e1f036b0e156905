/*
 * Turns grammar text into an AntlrGrammarRepresentation. It makes a fresh temporary directory,
 * writes the grammar there under the name taken from its grammar declaration, and runs the ANTLR
 * tool with -debug into that directory. It then writes lexer and parser wrapper sources from
 * templates, compiles all four sources with the system Java compiler, and loads them through a new
 * URLClassLoader. If any step throws, the directory is emptied and removed; on success the
 * representation takes ownership of it.
 */
package org.dorvitor.lang.antlr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.antlr.Tool;
import org.antlr.tool.ANTLRErrorListener;
import org.antlr.tool.ErrorManager;
import org.antlr.tool.Message;
import org.antlr.tool.ToolMessage;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;

public class AntlrParserTransreptor extends StandardTransreptorImpl
  {
  public AntlrParserTransreptor()
    {
    super();
    declareToRepresentation(AntlrGrammarRepresentation.class);
    }

  public void onTransrept(INKFRequestContext aContext) throws Exception
    {
    // A unique temp file name is reserved, then the file is replaced by a directory of the same
    // name.
    File temp = File.createTempFile("temp", Long.toString(System.nanoTime()));
    if(!(temp.delete()))
      {
      throw new IOException("Could not delete temp file: " + temp.getAbsolutePath());
      }
    if(!(temp.mkdir()))
      {
      throw new IOException("Could not create temp directory: " + temp.getAbsolutePath());
      }
    try
      {
      String grammarString = (String)aContext.sourcePrimary(String.class);
      //take name and write into grammar file

      Pattern p = Pattern.compile("grammar\\s+(.*?)\\s*;", Pattern.MULTILINE);
      Matcher m = p.matcher(grammarString);
      if(!m.find()) throw new NKFException("can't determine grammar name");
      String grammarName = m.group(1);
      File grammarFile = new File(temp, grammarName+".g");
      File grammarParent = grammarFile.getCanonicalFile().getParentFile();
      // A name such as "../x" resolves outside the temp directory and is rejected before anything
      // is written.
      if(grammarParent == null || !grammarParent.equals(temp.getCanonicalFile())) throw new NKFException("invalid grammar name");
      FileOutputStream fos = new FileOutputStream(grammarFile);
      OutputStreamWriter osw = new OutputStreamWriter(fos);
      osw.append(grammarString);
      osw.flush();
      fos.flush();
      fos.close();
      // ANTLR error state is reset and this listener installed before the tool runs, so only this
      // grammar's errors are collected.
      ErrorManager.resetErrorState();
      ErrorListener el = new ErrorListener(aContext);
      ErrorManager.setErrorListener(el);
      // Tool.main ends the JVM with System.exit; run the tool with the same arguments instead.
      new Tool(new String[] { grammarFile.getAbsolutePath(),  "-debug", "-o" , temp.getAbsolutePath() }).process();
      // Only errors stop the build; warnings are just logged.
      List<Message> errors = el.getErrors();
      if(errors.size() > 0)
        {
        throw aContext.createFormattedException("EX_ANTLR_TOOL", "MSG_RAW", null,null,new Object[]{Utils.arrayToString(errors.toArray(), 256)});
        }

      String template = aContext.source("res:/org/dorvitor/lang/antlr/LexerWrapperTemplate.txt", String.class);
      File lexerWrapperFile = createWrapperClass(template, temp, grammarName + "Lexer");
      template = aContext.source("res:/org/dorvitor/lang/antlr/ParserWrapperTemplate.txt", String.class);
      File parserWrapperFile = createWrapperClass(template, temp, grammarName + "Parser");
     
      JavaCompiler jc = ToolProvider.getSystemJavaCompiler();
      StandardJavaFileManager sjfm = jc.getStandardFileManager(null, null, null);
      File lexerFile = new File(temp, grammarName+"Lexer.java");
      File parserFile = new File(temp, grammarName+"Parser.java");
      // Expects the Lexer and Parser sources that ANTLR writes for a combined grammar; a grammar
      // without both leaves a file to compile that does not exist.
      File[] toCompile = {lexerFile, parserFile, lexerWrapperFile, parserWrapperFile};
      Iterable<? extends JavaFileObject> compilationUnits =   sjfm.getJavaFileObjectsFromFiles(Arrays.asList(toCompile));
     
      String nkfClass = "org/dorvitor/layer0/nkf/INKFRequestContext.class";
      // Finds where the classes with INKFRequestContext live so the compiler can see them.
      URL u = this.getStandardSpace().getClassLoader().getResource(nkfClass);
      String layer0Path;
      if (u.getProtocol().equals("file")) {
          String location = u.toString().substring(0, u.toString().length() - nkfClass.length());
          layer0Path = new File(URI.create(location)).getAbsolutePath();
      }
      else if (u.getProtocol().equals("jar")) {
          // For "jar:file:/a/l0.jar!/org/.../INKFRequestContext.class", cutting the class path and
          // two more characters ("!/") and then "jar:" leaves "file:/a/l0.jar".
          String location = u.toString().substring(0, u.toString().length()-nkfClass.length() - 2);
          location = location.substring(4);
          layer0Path = new File(URI.create(location)).getAbsolutePath();
      }
      else {layer0Path = "";}
     
      File antlrJar = new File(getStandardSpace().getOwningModule().getSource().resolve("lib/antlr-3.3-complete.jar"));
      // The class path is the working directory, the module's ANTLR jar and the located layer0
      // path, which is empty for other URL protocols.
      String cp = "."+File.pathSeparator + antlrJar.getAbsolutePath()+File.pathSeparator + layer0Path;
      List<String> options = new ArrayList<String>();
      options.addAll(Arrays.asList(new String[]{ "-classpath", cp  }));
      // With no -d option the class files are written next to their sources in the temp directory,
      // which the loader below reads.
      if(!(jc.getTask(null,sjfm, null, options, null, compilationUnits).call()))
        {
        throw aContext.createFormattedException("EX_ANTLR_COMPILE", "MSG_ANTLR_COMPILE", null, null, new Object[0]);
        }
      URL[] urls = new URL[1];
      urls[0] = temp.toURL();
      // The module's class loader is the parent so the generated classes can reach the ANTLR
      // runtime and layer0 types.
      URLClassLoader cl = new URLClassLoader(urls, getStandardSpace().getOwningModule().getClassLoader());
      AntlrGrammarRepresentation rep = new AntlrGrammarRepresentation(cl, grammarName, temp);
      aContext.createResponseFrom(rep);
      }
    catch(Exception e)
      {
      // Cleanup then rethrow, so a failed build leaves no temporary files.
      for(File f: temp.listFiles()) f.delete();
      temp.delete();
      throw e;
      }
    }

  /**
   * Replaces every %CLASS% in the template, for example with "ExprLexer", and writes it as
   * ExprLexerWrapper.java in the temp directory.
   */
  private static File createWrapperClass(String aTemplate, File aTempDir, String aClass) throws IOException
    {
    aTemplate = aTemplate.replaceAll("%CLASS%", aClass);
    File wrapperFile = new File(aTempDir, aClass+"Wrapper.java");
    OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(wrapperFile));
    writer.write(aTemplate);
    writer.flush();
    writer.close();
    return wrapperFile;
    }
 
  /**
   * Logs every ANTLR tool message, and keeps error messages from both error callbacks so
   * onTransrept can fail with them after the tool run.
   */
  private static class ErrorListener implements ANTLRErrorListener
    {
    private final INKFRequestContext mContext;
    private List<Message> mErrors = new ArrayList<Message>();
    public ErrorListener(INKFRequestContext aContext)
      {
      mContext = aContext;
      }
    public List<Message> getErrors()
      {
      return mErrors;
      }
   
    public void info(String msg)
      {
      mContext.logRaw(2, msg);
      }
   
    @Override
    public void error(Message msg)
      {
      mContext.logRaw(1, msg.toString());
      mErrors.add(msg);
      }
   
    @Override
    public void warning(Message msg)
      {
      mContext.logRaw(1, msg.toString());
      }

    @Override
    public void error(ToolMessage msg)
      {
      mContext.logRaw(1, msg.toString());
      mErrors.add(msg);
      }
    }
  }
