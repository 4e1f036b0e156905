/*
 * Runs Launcher.run in the test's own process against an install folder, capturing out and err as
 * UTF-8 strings along with the exit code. install builds a throwaway install from host/etc. It
 * rewrites relative ../ module and property paths into absolute file: URIs, so the kernel can find
 * modules from a temporary folder.
 */
package org.dorvitor.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** Runs the launcher in-process over an install folder and keeps what it printed. */
public class LauncherRun
	{
	/**
	 * The exit code returned by Launcher.run.
	 */
	public final int mExit;
	/**
	 * Everything the launcher printed to out and err, decoded as UTF-8.
	 */
	public final String mOut, mErr;

	private LauncherRun(File aInstall, String... aArgs) throws Exception
		{	ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
		// Both streams write into memory, and out and err are decoded only after the launcher
		// returns.
		mExit = Launcher.run(aInstall, aArgs, new PrintStream(out, true, "UTF-8"), new PrintStream(err, true, "UTF-8"));
		mOut = out.toString("UTF-8");
		mErr = err.toString("UTF-8");
		}

	/** Over host/ itself. */
	public static LauncherRun run(String... aArgs) throws Exception
		{	return new LauncherRun(new File("."), aArgs);
		}

	/**
	 * Runs over a given install folder, such as one made by install.
	 */
	public static LauncherRun runIn(File aInstall, String... aArgs) throws Exception
		{	return new LauncherRun(aInstall, aArgs);
		}

	/**
	 * A fresh install folder: host/etc copied, module paths made absolute, and the given lines
	 * (KEY=VALUE) added to its kernel.properties.
	 */
	public static File install(String... aProperties) throws Exception
		{	Path dir = Files.createTempDirectory("install");
		Files.createDirectories(dir.resolve("etc"));
		// The canonical URI of the parent folder; File.toURI ends an existing directory's URI with
		// '/', so it can replace "../" directly.
		String base = new File("..").getCanonicalFile().toURI().toString();
		// Only module entries whose element text starts with ../ are rewritten.
		String modules = new String(Files.readAllBytes(new File("etc/modules.xml").toPath()), "UTF-8").replace(">../", ">" + base);
		Files.write(dir.resolve("etc/modules.xml"), modules.getBytes("UTF-8"));
		// Property values starting with ../ are made absolute in the same way.
		StringBuilder props = new StringBuilder(new String(Files.readAllBytes(new File("etc/kernel.properties").toPath()), "UTF-8").replace("=../", "=" + base));
		// Each extra line is added after the copied properties, so a key already in the file
		// appears twice.
		for (String p : aProperties) props.append('\n').append(p);
		Files.write(dir.resolve("etc/kernel.properties"), props.toString().getBytes("UTF-8"));
		return dir.toFile();
		}

	public static String read(File aFile) throws Exception
		{	return new String(Files.readAllBytes(aFile.toPath()), "UTF-8");
		}
	}
