/*
 * Checks PageNavigator's history per tab. pageUrl switches tab and returns that tab's home page,
 * push adds pages, previous and back lead toward home, and back stops at the home page.
 */
package app.device.link.net.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PageNavigatorTest {

	@Test
	public void eachTabKeepsItsOwnHistoryAndStopsAtItsHomePage() {
		String home = PageNavigator.pageUrl(0);
		PageNavigator.push(home);
		assertFalse(PageNavigator.canGoBack());
		PageNavigator.push("http://127.0.0.1:8383/list?name=a%20b");
		PageNavigator.push("http://127.0.0.1:8383/list?name=a b");
		PageNavigator.push("http://127.0.0.1:8383/LocalFavService?id=3");
		assertEquals(home, PageNavigator.previous());

		// Tab 3 has no history yet, so current is null there. Switching back to tab 0 finds its
		// pages still kept.
		PageNavigator.pageUrl(3);
		assertNull(PageNavigator.current());
		PageNavigator.pageUrl(0);
		assertTrue(PageNavigator.canGoBack());
		// Here back returns the home page, and a further back returns null instead of leaving the
		// tab's start.
		assertEquals(home, PageNavigator.back());
		assertFalse(PageNavigator.canGoBack());
		assertNull(PageNavigator.back());
	}
}
