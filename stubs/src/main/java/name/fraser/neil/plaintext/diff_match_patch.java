/* Stand-in for the outside diff library that no registry serves in this form (see README): only what the parts use. */
package name.fraser.neil.plaintext;

/** The diff operations. */
public class diff_match_patch
	{
	public enum Operation
		{	DELETE, INSERT, EQUAL
		}
	}
