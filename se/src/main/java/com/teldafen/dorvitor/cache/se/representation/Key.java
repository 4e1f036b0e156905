/*
 * Places one Item under one request scope, serving as both map key and value. Its scope is
 * compared only up to mDepth levels above the innermost level. setItem lets an existing key object
 * point at a newer item. isExpired reports when any space in the covered levels is no longer
 * commissioned.
 */
package com.teldafen.dorvitor.cache.se.representation;

import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.IIdentifier;

/**
 * Hashing identity is made from URI only.
 * Equality relationship comes from URI + Verb + representation class + scopes + user metadata.
 */
public class Key
	{
	private IRequestScopeLevel mScope;
	private int mDepth;
	private Item mItem;
	
	public Key(IRequestScopeLevel aScope, int aDepth, Item aItem)
		{
		mScope = aScope;
		// Negative depths are clamped to 0, so at least the innermost scope level is compared.
		mDepth = aDepth > 0 ? aDepth : 0;
		mItem = aItem;
		}
	
	public void setItem(Item aItem)
		{
		mItem = aItem;
		}

	public int hashCode()
		{
		return mItem.getURI().toString().hashCode();
		}
	
	public boolean equals(Object aOther)
		{
		Key other = (Key) aOther;
		
		boolean result = false;
		Item otherItem = other.mItem;
		if ((mItem.getURI().toString().equals(otherItem.getURI().toString())) && (mItem.getVerb() == otherItem.getVerb()))
			{
			Class ourClass = mItem.getRepresentationalClass();
			if (ourClass == otherItem.getRepresentationalClass())
				{
				result = true;
				
				IRequestScopeLevel rctx1 = mScope;
				IRequestScopeLevel rctx2 = other.mScope;
				int i = 0;
				// Walks other.mDepth+1 levels, but stops without failing when either chain ends,
				// so a shorter chain still matches on the levels it has.
				while (i <= other.mDepth && rctx2 != null && rctx1 != null)
					{
					if (!rctx1.getSpace().equals(rctx2.getSpace()))
						{
						result = false;
						break;
						}
					rctx1 = rctx1.getParent();
					rctx2 = rctx2.getParent();
					i++;
					}
				}
			}

		if (result)
			{
			// Items with equal URI, verb, class and scope but different user metadata stay
			// distinct entries.
			result = mItem.getMeta().getUserMetaData().equals(otherItem.getMeta().getUserMetaData());
			}
			
		return result;
		}
	
	public IIdentifier getURI()
		{
		return mItem.getURI();
		}
	
	public IRequestScopeLevel getScope()
		{
		return mScope;
		}
	
	public int getDepth()
		{
		return mDepth;
		}
	
	public Item getItem()
		{
		return mItem;
		}
	
	public String toString()
		{
		StringBuffer sb = new StringBuffer(128);
		sb.append(getURI());
		
		sb.append("        ");
		
		IRequestScopeLevel rc= getScope();
		
		for (int j=0; j<=getDepth(); j++)
			{
			sb.append(rc.getSpace());
			sb.append("...");
			rc = rc.getParent();
			}
		sb.append("        -> ");
			
		Object r = getItem().getRepresentation();
		sb.append(r);
		if (r != null)
			{
			sb.append(" (" + r.getClass() + ")");
			}
		return sb.toString();
		}
	
	public boolean isExpired()
		{
		boolean valid = true;
		IRequestScopeLevel scope = mScope;
		int i = mDepth;
		while (valid && i >= 0 && scope != null)
			{
			valid = scope.getSpace().isCommissioned();
			scope = scope.getParent();
			i--;
			}
		return !valid;
		
		}
	}
