/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.layer0.logging;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;

/**
 * The logs and which levels each has on. State: logs/log rows of id, file and one node per level
 * name (severe, warning, info, fine, finer, finest, debug) with true or false.
 */
public class LogManager
	{
	public static final String[] LEVELS = {"severe", "warning", "info", "fine", "finer", "finest", "debug"};
	private static final LogManager sInstance = new LogManager();
	private final Map<String, Object[]> mLogs = new LinkedHashMap<>();

	public static LogManager getInstance() { return sInstance; }

	public synchronized void addLog(String aId, File aFile)
		{	mLogs.put(aId, new Object[] {aFile, new boolean[] {true, true, true, false, false, false, false}});
		}

	public synchronized boolean isOn(String aId, int aLevel)
		{	Object[] log = mLogs.get(aId);
		return log != null && aLevel >= 0 && aLevel < LEVELS.length && ((boolean[]) log[1])[aLevel];
		}

	public synchronized void setLevels(IHDSNode aState)
		{	for (IHDSNode log : aState.getNodes("/logs/log"))
			{	Object[] entry = mLogs.get(String.valueOf(log.getFirstValue("id")));
			if (entry == null) continue;
			boolean[] on = (boolean[]) entry[1];
			for (int i = 0; i < LEVELS.length; i++)
				{	Object v = log.getFirstValue(LEVELS[i]);
				if (v != null) on[i] = Boolean.parseBoolean(v.toString().trim());
				}
			}
		}

	public synchronized IHDSNode getState()
		{	HDSBuilder b = new HDSBuilder();
		b.pushNode("logs");
		for (Map.Entry<String, Object[]> e : mLogs.entrySet())
			{	b.pushNode("log");
			b.addNode("id", e.getKey());
			b.addNode("file", ((File) e.getValue()[0]).getPath());
			boolean[] on = (boolean[]) e.getValue()[1];
			for (int i = 0; i < LEVELS.length; i++) b.addNode(LEVELS[i], on[i]);
			b.popNode();
			}
		return b.getRoot();
		}
	}
