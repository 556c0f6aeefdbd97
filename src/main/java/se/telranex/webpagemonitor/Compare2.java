/*
 * Measures how much a text changed as a share of its words. It diffs the old and new text word by
 * word and divides the changed words by the word count of the longer text. The result is capped at
 * 1.
 */
package se.telranex.webpagemonitor;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;

import java.util.Arrays;
import java.util.List;

public class Compare2 {
	/**
	 * How much of the text changed, word by word: 0 for the same text, 1 for nothing in common.
	 */
	public static double matchPercent(String newText, String oldText) {
		List<String> newWords = words(newText);
		List<String> oldWords = words(oldText);
		int total = Math.max(newWords.size(), oldWords.size());
		// Two blank texts count as unchanged, which also avoids dividing by zero.
		if (total == 0) {
			return 0;
		}
		int changed = 0;
		for (AbstractDelta<String> delta : DiffUtils.diff(oldWords, newWords).getDeltas()) {
			// A replaced run counts by its longer side. For example, "w1 w2" replaced by "x y"
			// adds 2, and 2 of 20 words gives 0.1.
			changed += Math.max(delta.getSource().size(), delta.getTarget().size());
		}
		return Math.min(1.0, (double) changed / total);
	}

	private static List<String> words(String text) {
		String trimmed = text.trim();
		return trimmed.isEmpty() ? Arrays.<String>asList() : Arrays.asList(trimmed.split("\\s+"));
	}
}
