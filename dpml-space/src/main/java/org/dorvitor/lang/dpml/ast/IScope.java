package org.dorvitor.lang.dpml.ast;

/** The scope a script's named results belong to; they are served to sub-requests as dpml: identifiers. */
public interface IScope
{
}
