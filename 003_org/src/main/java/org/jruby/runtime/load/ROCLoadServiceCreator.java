package org.jruby.runtime.load;

import org.jruby.Ruby;
import org.jruby.RubyInstanceConfig;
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
		return new LoadService(ruby, mContext, mPath);
	}

}
