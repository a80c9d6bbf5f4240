/*
 * Stand-in for the rule-dictionary library's match buffer: the length and the glosses of the last
 * match.
 */
package com.ibm.dltj.fst;

import com.ibm.dltj.gloss.GlossEntry;

import java.util.LinkedList;

public class MatchBuffer {

	public final int[] index = new int[1];

	@SuppressWarnings("unchecked")
	public final LinkedList<GlossEntry>[] gloss = new LinkedList[] { new LinkedList<GlossEntry>() };

	public void clear() {
		index[0] = 0;
		gloss[0].clear();
	}
}
