/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.xml.xda;

/** Steps through the nodes an XPath selected; text paths are relative to the current one. */
public interface IXDAIterator
	{	boolean hasNext();
	void next();
	String getText(String aPath, boolean aTrim) throws Exception;
	void setText(String aPath, String aText) throws Exception;
	}
