/*
 * Stand-in for the rule-dictionary library's token class gloss: the flags of a break rule.
 */
package com.ibm.dltj.gloss;

public class TokenClassGloss {

	private final int flags;

	public TokenClassGloss(int flags) {
		this.flags = flags;
	}

	/**
	 * Returns the position after a match of the given length found at pos.
	 */
	public int getMatchEnd(int pos, int length) {
		return pos + length;
	}

	public boolean is(int flag) {
		return (flags & flag) == flag;
	}
}
