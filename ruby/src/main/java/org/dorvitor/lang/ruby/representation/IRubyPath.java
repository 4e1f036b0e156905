package org.dorvitor.lang.ruby.representation;

/**
 * Declares an Interface that represents URI paths that point to
 * a collection of Ruby scripts. This allows scripts to be resolved
 * using relative paths.
 * <p>
 * This interface is implemented by the RepRubyPath
 * representation.
 * @see RepRubyPath
 *
 */
public interface IRubyPath { 

}
