/*
 * Stand-in for the rule-dictionary library's dictionary, which no registry serves. It reads plain
 * text rules, one a line: a flag value, a space and a Java regular expression. Blank lines and
 * lines starting with '#' are skipped.
 */
package com.ibm.dltj;

import com.ibm.dltj.fst.MatchBuffer;
import com.ibm.dltj.gloss.GlossEntry;
import com.ibm.dltj.gloss.TokenClassGloss;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Dictionary {

	private final List<Pattern> rules = new ArrayList<Pattern>();
	private final List<TokenClassGloss> glosses = new ArrayList<TokenClassGloss>();

	/**
	 * Reads the rules from the given stream, which the caller closes.
	 * 
	 * @throws DLTException for a null or unreadable stream, or a malformed rule
	 */
	public Dictionary(InputStream in, int options) throws DLTException {
		if (in == null) throw new DLTException("no dictionary stream");
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.isBlank() || line.startsWith("#")) continue;
				int space = line.indexOf(' ');
				glosses.add(new TokenClassGloss(Integer.parseInt(line.substring(0, space))));
				rules.add(Pattern.compile(line.substring(space + 1)));
			}
		} catch (IOException | RuntimeException e) {
			throw new DLTException("cannot read the dictionary: " + e);
		}
	}

	/**
	 * Finds the longest rule matching at the iterator's index, a tie going to the earlier rule. Its
	 * length goes to mb.index[0] and its gloss to mb.gloss[0]; the iterator's index is kept.
	 * 
	 * @return false when no rule matches
	 */
	public boolean lookupLongest(final CharacterIterator itr, MatchBuffer mb) {
		final int start = itr.getIndex();
		CharSequence text = new CharSequence() {
			public int length() { return itr.getEndIndex(); }
			public char charAt(int index) { return itr.setIndex(index); }
			public CharSequence subSequence(int from, int to) {
				StringBuilder sb = new StringBuilder(to - from);
				for (int i = from; i < to; i++) sb.append(itr.setIndex(i));
				return sb;
			}
		};
		int longest = 0;
		TokenClassGloss gloss = null;
		for (int i = 0; i < rules.size(); i++) {
			Matcher m = rules.get(i).matcher(text).region(start, itr.getEndIndex());
			if (m.lookingAt() && m.end() - start > longest) {
				longest = m.end() - start;
				gloss = glosses.get(i);
			}
		}
		itr.setIndex(start);
		if (gloss == null) return false;
		mb.clear();
		mb.index[0] = longest;
		mb.gloss[0].add(new GlossEntry(gloss));
		return true;
	}
}
