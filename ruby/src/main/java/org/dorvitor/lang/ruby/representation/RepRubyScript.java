package org.dorvitor.lang.ruby.representation;

import org.jruby.ast.executable.Script;

/**
 * Holds a JRuby Script instance.
 * <p>
 * This will hold a JRuby Script that can be executed once it
 * is retrieved.
 */
public class RepRubyScript {
	private Script mScript;
	/**
	 * The script is kept as passed; null is not rejected.
	 */
	public RepRubyScript(Script aScript) {
		this.mScript = aScript;
	}
	public Script getScript() {
		return mScript;
	}
}
