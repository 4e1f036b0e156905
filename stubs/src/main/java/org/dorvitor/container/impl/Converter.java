/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.container.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.IHDSInversion;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.impl.HDSFactory;
import org.dorvitor.layer0.util.OrderedCheapMultiStringMap;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.layer1.representation.IDeterminateStringRepresentation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Built-in conversions among text, bytes, DOM documents and HDS trees (and what is read from
 * those); null when there is none.
 */
public class Converter
	{
	public static Object convert(Object aValue, Class aTo)
		{	try
			{	if (aValue == null || aTo.isInstance(aValue)) return aValue;
			if (aTo == String.class) return text(aValue);
			if (aTo == IDeterminateStringRepresentation.class)
				{	String s = text(aValue);
				return s == null ? null : (IDeterminateStringRepresentation) () -> s;
				}
			if (aTo.isAssignableFrom(ByteArrayRepresentation.class))
				{	if (aValue instanceof IBinaryStreamRepresentation)
					{	ByteArrayOutputStream baos = new ByteArrayOutputStream();
					((IBinaryStreamRepresentation) aValue).write(baos);
					return new ByteArrayRepresentation(baos);
					}
				if (aValue instanceof byte[]) return new ByteArrayRepresentation((byte[]) aValue);
				String s = text(aValue);
				return s == null ? null : new ByteArrayRepresentation(s.getBytes(StandardCharsets.UTF_8), "UTF-8");
				}
			if (aTo == byte[].class)
				{	ByteArrayRepresentation b = (ByteArrayRepresentation) convert(aValue, ByteArrayRepresentation.class);
				return b == null ? null : b.getBytes();
				}
			if (aValue instanceof org.dorvitor.urii.IMetaRepresentation && (aTo == Document.class || aTo == IHDSNode.class)) aValue = meta((org.dorvitor.urii.IMetaRepresentation) aValue);
			if (aTo == Document.class)
				{	if (aValue instanceof IHDSNode) return HDSFactory.toDOM((IHDSNode) aValue);
				InputStream in = stream(aValue);
				if (in == null) return null;
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setNamespaceAware(true);
				return f.newDocumentBuilder().parse(in);
				}
			if (aTo == IHDSNode.class)
				{	if (aValue instanceof Node) return HDSFactory.fromDOM((Node) aValue);
				InputStream in = stream(aValue);
				return in == null ? null : HDSFactory.parseXML(in);
				}
			if (aTo == IHDSInversion.class)
				{	IHDSNode n = (IHDSNode) convert(aValue, IHDSNode.class);
				return n == null ? null : HDSFactory.invert(n);
				}
			if (aTo == OrderedCheapMultiStringMap.class)
				{	IHDSNode n = (IHDSNode) convert(aValue, IHDSNode.class);
				if (n == null) return null;
				OrderedCheapMultiStringMap m = new OrderedCheapMultiStringMap();
				for (IHDSNode c : n.getChildren()[0].getChildren()) m.put(c.getName(), c.getValue());
				return m;
				}
			if (aTo == Boolean.class && (aValue instanceof String || aValue instanceof IReadableBinaryStreamRepresentation))
				{	return Boolean.valueOf(text(aValue).trim());
				}
			}
		catch (Exception e)
			{	return null;
			}
		return null;
		}

	private static InputStream stream(Object aValue) throws Exception
		{	if (aValue instanceof IReadableBinaryStreamRepresentation) return ((IReadableBinaryStreamRepresentation) aValue).getInputStream();
		if (aValue instanceof byte[]) return new ByteArrayInputStream((byte[]) aValue);
		String s = text(aValue);
		return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
		}

	/** Metadata as meta with its name, description, icon and hrd. */
	private static IHDSNode meta(org.dorvitor.urii.IMetaRepresentation aMeta)
		{	org.dorvitor.layer0.representation.impl.HDSBuilder b = new org.dorvitor.layer0.representation.impl.HDSBuilder();
		b.pushNode("meta");
		b.addNode("name", aMeta.getName());
		b.addNode("description", aMeta.getDescription());
		b.addNode("icon", aMeta.getIcon());
		b.addNode("hrd", aMeta.getHumanReadableDocumentation());
		return b.getRoot();
		}

	/** The value as text, or null when it has no text form. */
	public static String text(Object aValue) throws Exception
		{	if (aValue instanceof String) return (String) aValue;
		if (aValue instanceof IDeterminateStringRepresentation) return ((IDeterminateStringRepresentation) aValue).getString();
		if (aValue instanceof ByteArrayRepresentation) return aValue.toString();
		if (aValue instanceof IReadableBinaryStreamRepresentation)
			{	IReadableBinaryStreamRepresentation r = (IReadableBinaryStreamRepresentation) aValue;
			return new String(r.getInputStream().readAllBytes(), r.getEncoding() == null ? StandardCharsets.UTF_8 : Charset.forName(r.getEncoding()));
			}
		if (aValue instanceof byte[]) return new String((byte[]) aValue, StandardCharsets.UTF_8);
		if (aValue instanceof IHDSNode) return HDSFactory.toXML((IHDSNode) aValue);
		if (aValue instanceof IHDSNodeList) return aValue.toString();
		if (aValue instanceof Node) return XMLUtils.toXML((Node) aValue, true, false);
		if (aValue instanceof Number || aValue instanceof Boolean) return aValue.toString();
		return null;
		}
	}
