/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.container;

/** The kernel log. Levels: 0 severe, 1 warning, 2 info, 3 fine, 4 finer, 5 finest, 6 debug. */
public interface ILogger extends IMessages
	{	void log(int aLevel, Object aSource, String aKey, Object[] aArgs);
	void logRaw(int aLevel, Object aSource, String aMessage);
	boolean shouldLog(int aLevel, Object aSource);
	}
