/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.container.impl;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.dorvitor.container.ILogger;
import org.dorvitor.layer0.logging.LogManager;

/** Writes log lines to the kernel log file when their level is on in the LogManager. */
public class Logger implements ILogger
	{
	private final File mFile;

	Logger(File aFile)
		{	mFile = aFile;
		aFile.getParentFile().mkdirs();
		LogManager.getInstance().addLog("kernel", aFile);
		}

	public boolean shouldLog(int aLevel, Object aSource)
		{	return LogManager.getInstance().isOn("kernel", aLevel);
		}

	public String formatMessage(String aKey, Object... aArgs)
		{	if (aArgs == null || aArgs.length == 0) return aKey;
		if (aArgs.length == 1 && "MSG_RAW".equals(aKey)) return String.valueOf(aArgs[0]);
		return aKey + " " + Arrays.toString(aArgs);
		}

	public void log(int aLevel, Object aSource, String aKey, Object[] aArgs)
		{	logRaw(aLevel, aSource, formatMessage(aKey, aArgs));
		}

	public synchronized void logRaw(int aLevel, Object aSource, String aMessage)
		{	if (!shouldLog(aLevel, aSource)) return;
		String source = aSource == null ? "kernel" : aSource.getClass().getSimpleName();
		String line = LogManager.LEVELS[Math.max(0, Math.min(aLevel, 6))].toUpperCase() + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + source + " " + aMessage + "\n";
		try (FileWriter w = new FileWriter(mFile, true))
			{	w.write(line);
			}
		catch (IOException e)
			{	System.err.print(line);
			}
		}
	}
