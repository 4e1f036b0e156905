/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.meta.impl;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.dorvitor.container.IMessages;
import org.dorvitor.layer0.bnf.GrammarParseException;
import org.dorvitor.layer0.meta.GrammarException;
import org.dorvitor.layer0.meta.IEndpointArgumentMeta;
import org.dorvitor.layer0.meta.IIdentifierGrammar;
import org.dorvitor.layer0.util.OrderedCheapMultiStringMap;
import org.dorvitor.layer0.util.PairList;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The one grammar engine. A grammar element holds either literal text with group elements
 * (group name="N" captures a value, optionally constrained by a nested regex element), or an
 * active element: identifier elements (which may hold groups) and argument elements
 * (name, min, max) for "active:NAME+ARG@VALUE" identifiers, whose values are percent-encoded.
 */
public class IdentifierGrammarImpl implements IIdentifierGrammar
	{
	private final List<Pattern> mPatterns = new ArrayList<>();
	private final List<List<String>> mGroupNames = new ArrayList<>();
	private final List<Element> mTemplates = new ArrayList<>();
	private final List<String[]> mArguments = new ArrayList<>(); // name, min, max
	private boolean mActive, mVarargs;

	public IdentifierGrammarImpl(Element aGrammar) throws GrammarParseException
		{	PairList errors = new PairList();
		Element active = child(aGrammar, "active");
		if (active != null)
			{	mActive = true;
			for (Node n = active.getFirstChild(); n != null; n = n.getNextSibling())
				{	if (!(n instanceof Element)) continue;
				Element e = (Element) n;
				switch (e.getTagName())
					{	case "identifier": compile(e, "[^+]+?", errors); break;
					case "argument":
						if (e.getAttribute("name").isEmpty()) errors.put(e, "argument needs a name");
						mArguments.add(new String[] {e.getAttribute("name"), e.getAttribute("min"), e.getAttribute("max"), e.getAttribute("type")});
						break;
					case "varargs": mVarargs = true; break;
					default: errors.put(e, "unexpected element " + e.getTagName());
					}
				}
			if (mPatterns.isEmpty()) errors.put(active, "active grammar needs an identifier");
			}
		else compile(aGrammar, ".*?", errors);
		if (errors.size() > 0) throw new GrammarParseException(errors);
		}

	private static Element child(Element aParent, String aName)
		{	for (Node n = aParent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals(aName)) return (Element) n;
		return null;
		}

	private void compile(Element aTemplate, String aDefault, PairList aErrors)
		{	List<String> names = new ArrayList<>();
		StringBuilder re = new StringBuilder();
		append(aTemplate, aDefault, re, names, aErrors);
		try
			{	mPatterns.add(Pattern.compile(re.toString(), Pattern.DOTALL));
			}
		catch (PatternSyntaxException e)
			{	aErrors.put(aTemplate, e.getMessage());
			}
		mGroupNames.add(names);
		mTemplates.add(aTemplate);
		}

	private void append(Element aParent, String aDefault, StringBuilder aRe, List<String> aNames, PairList aErrors)
		{	for (Node n = aParent.getFirstChild(); n != null; n = n.getNextSibling())
			{	if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
				{	String t = n.getNodeValue().trim();
				if (!t.isEmpty()) aRe.append(Pattern.quote(t));
				}
			else if (n instanceof Element)
				{	Element e = (Element) n;
				if (e.getTagName().equals("group"))
					{	String name = e.getAttribute("name");
					aRe.append(name.isEmpty() ? "(?:" : "(");
					if (!name.isEmpty()) aNames.add(name);
					Element regex = child(e, "regex");
					if (regex != null) aRe.append(regex.getTextContent().trim());
					else if (e.getTextContent().trim().isEmpty()) aRe.append(aDefault);
					else append(e, aDefault, aRe, aNames, aErrors);
					aRe.append(")");
					if ("0".equals(e.getAttribute("min"))) aRe.append("?");
					}
				else aErrors.put(e, "unexpected element " + e.getTagName());
				}
			}
		}

	/** The active arguments it declares, with their type attribute (REPRESENTATION when absent). */
	public IEndpointArgumentMeta[] getArguments()
		{	IEndpointArgumentMeta[] result = new IEndpointArgumentMeta[mArguments.size()];
		for (int i = 0; i < result.length; i++)
			{	String[] a = mArguments.get(i);
			IEndpointArgumentMeta.ArgumentType type = a[3].isEmpty() ? IEndpointArgumentMeta.ArgumentType.REPRESENTATION : IEndpointArgumentMeta.ArgumentType.valueOf(a[3]);
			result[i] = new IEndpointArgumentMeta()
				{	public String getName() { return a[0]; }
				public Class[] getRepresentations() { return new Class[0]; }
				public IEndpointArgumentMeta.ArgumentType getArgumentType() { return type; }
				};
			}
		return result;
		}

	/** Index of the identifier pattern that matches the text, or -1. */
	private int find(String aText)
		{	for (int i = 0; i < mPatterns.size(); i++) if (mPatterns.get(i).matcher(aText).matches()) return i;
		return -1;
		}

	public boolean matches(String aIdentifier)
		{	try
			{	parse(aIdentifier);
			return true;
			}
		catch (GrammarException e)
			{	return false;
			}
		}

	public OrderedCheapMultiStringMap parse(String aIdentifier) throws GrammarException
		{	OrderedCheapMultiStringMap result = new OrderedCheapMultiStringMap();
		String head = aIdentifier;
		String[] args = new String[0];
		if (mActive)
			{	int plus = aIdentifier.indexOf('+');
			if (plus >= 0)
				{	head = aIdentifier.substring(0, plus);
				args = aIdentifier.substring(plus + 1).split("\\+");
				}
			}
		int i = find(head);
		if (i < 0) throw new GrammarException("identifier " + aIdentifier + " does not match grammar");
		Matcher m = mPatterns.get(i).matcher(head);
		m.matches();
		if (mActive) result.put("activeType", head.startsWith("active:") ? head.substring(7) : head);
		List<String> names = mGroupNames.get(i);
		for (int g = 0; g < names.size(); g++) if (m.group(g + 1) != null) result.put(names.get(g), m.group(g + 1));
		for (String arg : args)
			{	int at = arg.indexOf('@');
			if (at <= 0) throw new GrammarException("malformed argument " + arg + " in " + aIdentifier);
			String name = arg.substring(0, at);
			if (!mVarargs && declared(name) == null) throw new GrammarException("unexpected argument " + name + " in " + aIdentifier);
			result.put(name, decode(arg.substring(at + 1)));
			}
		for (String[] a : mArguments)
			{	int count = 0;
			for (int k = 0; k < result.size(); k++) if (result.getKey(k).equals(a[0])) count++;
			int min = a[1].isEmpty() ? 1 : Integer.parseInt(a[1]);
			int max = a[2].isEmpty() ? 1 : a[2].equals("*") ? Integer.MAX_VALUE : Integer.parseInt(a[2]);
			if (count < min || count > max) throw new GrammarException("argument " + a[0] + " occurs " + count + " times in " + aIdentifier);
			}
		return result;
		}

	private String[] declared(String aName)
		{	for (String[] a : mArguments) if (a[0].equals(aName)) return a;
		return null;
		}

	public String construct(OrderedCheapMultiStringMap aParts, IMessages aMessages) throws GrammarException
		{	StringBuilder sb = new StringBuilder();
		Element template = mTemplates.get(0);
		if (mActive && aParts.get("activeType") != null) sb.append("active:").append(aParts.get("activeType"));
		else build(template, aParts, sb);
		if (mActive)
			{	for (int i = 0; i < aParts.size(); i++)
				{	String name = aParts.getKey(i);
				if (name.equals("activeType") || mGroupNames.get(0).contains(name)) continue;
				if (!mVarargs && declared(name) == null) throw new GrammarException("unexpected argument " + name);
				sb.append('+').append(name).append('@').append(encode(String.valueOf(aParts.getValue(i))));
				}
			}
		String id = sb.toString();
		parse(id);
		return id;
		}

	private void build(Element aParent, OrderedCheapMultiStringMap aParts, StringBuilder aSb) throws GrammarException
		{	for (Node n = aParent.getFirstChild(); n != null; n = n.getNextSibling())
			{	if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) aSb.append(n.getNodeValue().trim());
			else if (n instanceof Element && ((Element) n).getTagName().equals("group"))
				{	Element e = (Element) n;
				String name = e.getAttribute("name");
				if (name.isEmpty()) build(e, aParts, aSb);
				else if (aParts.get(name) != null) aSb.append(aParts.get(name));
				else if (!"0".equals(e.getAttribute("min"))) throw new GrammarException("missing part " + name);
				}
			}
		}

	/** Percent-encodes the characters that would end an argument value. */
	public static String encode(String aValue)
		{	return aValue.replace("%", "%25").replace("+", "%2B");
		}

	public static String decode(String aValue)
		{	try
			{	return URLDecoder.decode(aValue.replace("+", "%2B"), StandardCharsets.UTF_8);
			}
		catch (IllegalArgumentException e)
			{	return aValue;
			}
		}
	}
