/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;

/** An endpoint that converts a primary representation from one of its classes to one of its others. */
public abstract class StandardTransreptorImpl extends StandardEndpointImpl
	{
	protected void declareFromRepresentation(Class aClass) { mFrom.add(aClass); }
	protected void declareToRepresentation(Class aClass) { mTo.add(aClass); }

	public abstract void onTransrept(INKFRequestContext aContext) throws Exception;

	/** The declared from class that the value is an instance of, or null. */
	public Class fromClassFor(Object aValue)
		{	for (Class c : mFrom) if (c.isInstance(aValue)) return c;
		return null;
		}

	public java.util.List<Class> getFromClasses() { return mFrom; }

	/** The declared to class that satisfies the wanted class, or null. */
	public Class toClassFor(Class aWanted)
		{	for (Class c : mTo) if (aWanted.isAssignableFrom(c)) return c;
		return null;
		}
	}
