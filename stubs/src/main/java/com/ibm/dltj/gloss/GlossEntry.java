/*
 * Stand-in for the rule-dictionary library's holder of one matched gloss.
 */
package com.ibm.dltj.gloss;

public class GlossEntry {

	private final Object gloss;

	public GlossEntry(Object gloss) {
		this.gloss = gloss;
	}

	public Object getGloss() {
		return gloss;
	}
}
