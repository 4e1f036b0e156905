/*
 * Supplies one shared set of string validators, each returning VALID on success or an HDS tree
 * holding a false valid flag and a message. The XML, HDS-fragment and literal-object validators
 * parse the value and turn any exception into that failure tree. The regex validators test the
 * whole value against a fixed pattern. Validators keep no state between calls, so the single
 * shared instance can serve every request.
 */
package org.dorvitor.lang.ncode.editor;

import java.io.Reader;
import java.io.StringReader;
import java.util.regex.Pattern;

import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.util.FastSchematron;
import org.dorvitor.layer0.util.PairList;
import org.dorvitor.xml.util.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ValueValidatorFactory
  {
  /**
   * Accepts any string, including an empty one, without inspecting it.
   */
  public final IValueValidator mNoValidation =
    new IValueValidator ()
      {
      @Override
      public IHDSNode validate(String aValue)
        {
        return VALID;
        }
      };
  public final IValueValidator mXMLValidation =
    new IValueValidator ()
      {
      @Override
      public IHDSNode validate(String aValue)
        {
        try
          {
          Reader reader = new StringReader(aValue);
          // Only well-formedness is checked; the parsed document is discarded, and any exception's
          // message becomes the failure text.
          XMLUtils.parse(reader);
          return VALID;
          }
        catch (Exception e)
          {
          HDSBuilder b = new HDSBuilder();
          b.addNode("valid",false);
          b.addNode("message",e.getMessage());
          return b.getRoot();
          }
        }
      };

  public final IValueValidator mHDSValidation =
    new IValueValidator ()
      {
      @Override
      public IHDSNode validate(String aValue)
        {
        try
          {
          //Wrap in hds so that several top-level nodes parse under a single root
          Reader reader = new StringReader("<hds>"+aValue+"</hds>");
          Document result = XMLUtils.parse(reader);
          Element rootElement = result.getDocumentElement();
          // Plain text or an empty string gives a wrapper root with no child element, so it fails
          // here.
          if (XMLUtils.getFirstChildElement(rootElement) == null)
            {
            throw new Exception("expected at least one node");
            }
          // Any non-whitespace text that XMLUtils.getText reports for the wrapper root fails the
          // value, so only whitespace may surround the nodes.
          if (XMLUtils.getText(rootElement).trim().length() > 0)
            {
            throw new Exception("no text expected outside node");
            }
          return VALID;
          }
        catch (Exception e)
          {
          HDSBuilder b = new HDSBuilder();
          b.addNode("valid",false);
          b.addNode("message",e.getMessage());
          return b.getRoot();
          }
        }
      };
  //URI with optional scheme, authority, path, query and fragment
  public final IValueValidator mURIValidation = new RegexValidator("URI","^(?:([A-Za-z][A-Za-z\\+-]+):)?(\\/{0,3})(([0-9.\\-A-Za-z]+)(?::(\\d+))?)?(?:\\/([^?#]*))?(?:\\?([^#]*))?(?:#(.*))?$");
  /**
   * Because matches() needs the whole value, only these four spellings pass, while "True" or "
   * true" fail.
   */
  public final IValueValidator mBooleanValidation = new RegexValidator("Boolean","TRUE|true|FALSE|false");
  /**
   * An optional sign is followed by digits, so "+12" and "-3" pass while "1.0" and an empty string
   * fail.
   */
  public final IValueValidator mIntegerValidation = new RegexValidator("Integer","[\\+-]?\\d+");
  /**
   * At least one digit must follow any decimal point: ".5" and "1.5e3" pass, but "5." fails
   * because the final [0-9]+ finds nothing after the dot.
   */
  public final IValueValidator mFloatValidation = new RegexValidator("Float","[-\\+]?[0-9]*\\.?[0-9]+([eE][-\\+]?[0-9]+)?");

  public final IValueValidator mPOJOValidation = 
    new IValueValidator()
      {
      @Override
      public IHDSNode validate(String aValue)
        {
        try
          {
          Reader reader = new StringReader(aValue);
          Document result = XMLUtils.parse(reader);
          Element rootElement = result.getDocumentElement();

          // Each returned entry is a failure, and its second value is the rule's message; two
          // failures are joined as "A, B".
          PairList validation = FastSchematron.validate(rootElement, POJO_VALIDATION);
          if (validation.size() > 0)
            {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < validation.size(); i++)
              {
              if (i > 0)
                {
                sb.append(", ");
                }
              String errorKey = (String)validation.getValue2(i);
              sb.append(errorKey);
              }
            return createValidationError(sb.toString());
            }

          return VALID;
          }
        catch (Exception e)
          {
          HDSBuilder b = new HDSBuilder();
          b.addNode("valid",false);
          b.addNode("message",e.getMessage());
          return b.getRoot();
          }
        }
      
      };

  
  private static final ValueValidatorFactory sInstance = new ValueValidatorFactory();
  /**
   * This list is read only when the POJO validator runs, and by then the static block has filled
   * it, even though sInstance is created first.
   */
  private static final PairList POJO_VALIDATION = new PairList(5);
  static
    {
    // The root must be a typed literal, and each direct child must be a typed literal standing for
    // a constructor parameter; deeper levels are not checked.
    POJO_VALIDATION.put("/*[name()!='literal']","Root element must be literal");
    POJO_VALIDATION.put("/*[not(@type)]","Literal must have type attribute");
    POJO_VALIDATION.put("/*/*[name()!='literal']","Constructor parameters must be nested literals");
    POJO_VALIDATION.put("/*/*[not(@type)]","Literal must have type attribute");
    }
  
  public static ValueValidatorFactory getInstance()
    {
    return sInstance;
    }

  //===========================================================
  private static class RegexValidator extends IValueValidator
    {
    private final Pattern mPattern;
    private final String mName;
    public RegexValidator(String aName, String aPattern)
      {
      mName = aName;
      mPattern = Pattern.compile(aPattern);
      }
    @Override
    public IHDSNode validate(String aValue)
      {
      // matches() anchors the pattern to the whole value, so a valid prefix alone does not pass.
      if (mPattern.matcher(aValue).matches())
        {
        return VALID;
        }
      
      HDSBuilder b = new HDSBuilder();
      b.addNode("valid",false);
      // The message names the expected kind and repeats the full pattern text.
      String m = "Malformed "+mName+", must match regex "+mPattern.pattern();
      b.addNode("message",m);
      return b.getRoot();
      }
    }
  //===========================================================
  private static IHDSNode createValidationError(String aMessage)
    {
    HDSBuilder b = new HDSBuilder();
    b.addNode("valid",false);
    b.addNode("message",aMessage);
    return b.getRoot();
    }

  //===========================================================
  public ValueValidatorFactory()
    {
    }
  }
