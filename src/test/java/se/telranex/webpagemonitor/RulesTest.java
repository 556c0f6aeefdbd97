/*
 * Unit tests pin down two rules: Compare2.matchPercent gives the share of words that differ
 * between two texts, and MakeURL trims input, adds http when no scheme is given, names the page by
 * domain, and flags unparsable text as invalid.
 */
package se.telranex.webpagemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {
	@Test
	public void matchPercentIsTheShareOfWordsChanged() {
		String twenty = "a b c d e f g h i j k l m n o p q r s t";
		assertEquals(0, Compare2.matchPercent(twenty, twenty), 0);
		// Runs of spaces and newlines only separate words, so they count as no change.
		assertEquals(0, Compare2.matchPercent("a  b\nc", "a b c"), 0);
		// One changed word out of twenty gives 1/20 = 0.05.
		assertEquals(0.05, Compare2.matchPercent(twenty.replace("j", "x"), twenty), 1e-9);
		// One extra word against four words gives 1/4 = 0.25.
		assertEquals(0.25, Compare2.matchPercent("a b c d", "a b c"), 1e-9);
		assertEquals(1, Compare2.matchPercent("x y", "a b c"), 0);
		assertEquals(1, Compare2.matchPercent("", "a b"), 0);
		// Two wordless texts give 0, not a division failure.
		assertEquals(0, Compare2.matchPercent("", " "), 0);
	}

	@Test
	public void makeUrlAddsTheSchemeAndNamesThePageByDomain() {
		MakeURL bare = new MakeURL("  www.example.com/news ");
		assertFalse(bare.isUrlInvalid());
		assertEquals("http://www.example.com/news", bare.getUrl().toString());
		// A leading www is dropped, but other subdomains such as blog are kept.
		assertEquals("example.com", bare.getDomainName());
		MakeURL secure = new MakeURL("https://blog.example.org");
		assertEquals("https://blog.example.org", secure.getUrl().toString());
		assertEquals("blog.example.org", secure.getDomainName());
		// Blank text, text with spaces and a scheme with no host must all be invalid.
		for (String text : new String[] { "", "   ", "not a url", "Sven Bergholm", "http://" }) {
			assertTrue(text, new MakeURL(text).isUrlInvalid());
		}
	}
}
