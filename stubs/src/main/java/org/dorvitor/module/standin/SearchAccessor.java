/* Stand-in for endpoints of another module (see README); not the real ones. */
package org.dorvitor.module.standin;

import java.util.HashMap;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * The documentation endpoints: active:nkseSearch over an empty index (no hits) and
 * active:documentBookMap with no books.
 */
public class SearchAccessor extends StandardAccessorImpl
	{
	public void onSource(INKFRequestContext aContext) throws Exception
		{	if (aContext.getThisRequest().getArgumentValue("activeType").equals("documentBookMap"))
			{	aContext.createResponseFrom(new HashMap<String, String>());
			}
		else
			{	HDSBuilder b = new HDSBuilder();
			b.pushNode("hits");
			aContext.createResponseFrom(b.getRoot());
			}
		}
	}
