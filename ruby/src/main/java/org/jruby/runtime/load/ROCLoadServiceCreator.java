package org.jruby.runtime.load;

import org.jruby.Ruby;
import org.jruby.RubyInstanceConfig;
import org.jruby.util.SourcedScript;
import org.dorvitor.lang.ruby.representation.RepRubyPath;
import org.dorvitor.layer0.nkf.INKFRequestContext;

/**
 * Gives every runtime built with this creator a LoadService bound to the same request context and
 * Ruby path.
 */
public class ROCLoadServiceCreator implements RubyInstanceConfig.LoadServiceCreator
{
	private INKFRequestContext mContext;
	private RepRubyPath mPath;
	
	
	public ROCLoadServiceCreator(INKFRequestContext aContext, RepRubyPath aPath)
	{
		mContext = aContext;
		mPath = aPath;
	}

	@Override
	public LoadService create(Ruby ruby)
	{
		// JRuby's LoadService takes only the runtime; what it does not find itself is answered
		// with a SourcedScript over the Ruby path and the request context.
		return new LoadService(ruby)
		{
			@Override
			protected Library findLibraryWithClassloaders(SearchState aState, String aFile, SuffixType aSuffix)
			{
				Library found = super.findLibraryWithClassloaders(aState, aFile, aSuffix);
				return found != null ? found : new SourcedScript(aFile.endsWith(".rb") ? aFile : aFile + ".rb", mContext, mPath);
			}
		};
	}

}
