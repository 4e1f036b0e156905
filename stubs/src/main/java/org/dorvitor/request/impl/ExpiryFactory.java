/* Stand-in for the kernel that loads the parts (see README); not the real kernel. */
package org.dorvitor.request.impl;

import java.util.List;
import java.util.function.LongPredicate;

import org.dorvitor.request.IExpiry;

/** Expiry kinds: always expired, never, at a time, a function of time, or dependent on others. */
public class ExpiryFactory
	{
	public static final IExpiry ALWAYS = new Expiry("ALWAYS", t -> true);
	public static final IExpiry NEVER = new Expiry("NEVER", t -> false);

	/** Marks a response whose expiry the kernel takes from its sub-requests. */
	public static final IExpiry DEPENDENT = new Expiry("DEPENDENT", t -> false);

	public static IExpiry getDependentExpiry() { return DEPENDENT; }
	public static IExpiry getAlwaysExpired() { return ALWAYS; }

	public static IExpiry at(long aTime)
		{	return new Expiry("AT " + aTime, t -> t >= aTime);
		}

	public static IExpiry function(String aName, LongPredicate aExpired)
		{	return new Expiry(aName, aExpired);
		}

	/** Expired when any of the given expiries is. */
	public static IExpiry dependent(List<IExpiry> aDeps)
		{	return new Expiry("DEPENDENT", t -> aDeps.stream().anyMatch(e -> e.isExpired(t)));
		}

	public static String toString(IExpiry aExpiry)
		{	return aExpiry.toString();
		}

	private static class Expiry implements IExpiry
		{
		private final String mName;
		private final LongPredicate mExpired;

		Expiry(String aName, LongPredicate aExpired) { mName = aName; mExpired = aExpired; }
		public boolean isExpired(long aNow) { return mExpired.test(aNow); }
		public String toString() { return mName; }
		}
	}
