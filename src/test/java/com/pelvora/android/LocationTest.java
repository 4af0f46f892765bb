/*
 * Robolectric tests of the board list shown in the web view of page 3. A uba: link there switches
 * the board, moves the pager to the first page and makes the Browse and My Ads pages reload their
 * categories. A board that fails to load is reported by toast, and every page keeps its old board.
 * Ordinary links load in the view. StandInServer's request log is sliced from a count taken before
 * each switch, so only the requests caused by the switch are checked.
 */
package com.pelvora.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ListView;

import com.evvodor.android.FetchURL;
import com.evvodor.android.ModClassifieds;
import com.pelvora.android.standin.StandInServer;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LocationTest extends AppTestBase {

	/**
	 * Launches the activity and returns the web view on page 3, where the board list is loaded.
	 */
	private WebView locationView() {
		launch();
		return (WebView) find(page(3), R.id.locwebview);
	}

	@Test
	public void boardLinkSwitchesBoardAndReconfiguresPages() {
		final WebView view = locationView();
		final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		pager.setCurrentItem(3);
		// Only requests after this count are looked at, so fetches made at launch cannot satisfy
		// the assertions below.
		final int before = StandInServer.requests().size();
		pickBoard(view, 2010);
		assertEquals(0, pager.getCurrentItem());
		assertEquals("Shelbyville Board", activity.getCsp().getName());
		assertEquals(2010, activity.getSharedPreferences("MOD0", 0).getInt("csp", 0));
		final String after = StandInServer.requests().subList(before, StandInServer.requests().size()).toString();
		// Browse and My Ads load the new board's categories
		assertTrue(after, after.contains("cmd=fetchCSP&csp=2010")
				&& after.contains("/ads/uba.php?cmd=getCategories&mlist=2010")
				&& after.contains("/api.php?cmd=getCategories&mlist=2010"));
	}

	@Test
	public void boardThatDoesNotLoadIsReportedAndThePagesKeepTheirs() throws Exception {
		final WebView view = locationView();
		// With the activity's fetches cut off, picking 2010 has to fail, showing a toast while the
		// old board stays.
		unreachable(activity, ModClassifieds.class);
		final int before = StandInServer.requests().size();
		pickBoard(view, 2010);
		assertEquals("Could not load board 2010", ShadowToast.getTextOfLatestToast());
		assertEquals("Springfield Board", activity.getCsp().getName());
		// no page reloads its board
		final List<String> all = StandInServer.requests();
		assertFalse(all.toString(), all.subList(before, all.size()).toString().contains("getCategories"));
	}

	// picks board csp from the board list page, as a click on its link does
	private void pickBoard(final WebView view, final int csp) {
		// Fetches the page the view last loaded again through FetchURL and takes the first href
		// whose uba: address holds csp=<csp>. It hands that href to the view's client as a click
		// would, and fails the test if the page has no such link.
		final Matcher link = Pattern.compile("href=\"(uba:[^\"]*csp=" + csp + "[^\"]*)\"")
				.matcher(FetchURL.get(shadowOf(view).getLastLoadedUrl()));
		assertTrue(link.find());
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link.group(1));
		idle();
	}

	@Test
	public void boardSwitchShowsEachBoardsCategories() {
		final WebView view = locationView();
		final ListView cats = (ListView) find(page(0), R.id.clbrowselist);
		// a branch expanded (five rows), then a category's ads opened
		cats.performItemClick(cats.getAdapter().getView(0, null, cats), 0, 0);
		assertEquals(5, texts(cats, R.id.toptext).size());
		cats.getAdapter().getView(0, null, cats).findViewById(R.id.readadsclickarea).performClick();
		idle();
		pickBoard(view, 2010);
		// Neither the expanded branch nor the opened ads carry over: after the switch only board
		// 2010's two top categories are listed.
		assertEquals(Arrays.asList("Marketplace", "Housing"), texts(cats, R.id.toptext));
		pickBoard(view, 2007);
		assertEquals(Arrays.asList("For Sale", "Jobs", "Premium Listings"), texts(cats, R.id.toptext));
	}

	@Test
	public void ordinaryLinkLoadsInView() {
		final WebView view = locationView();
		// A non-uba address is not a board pick, so the view loads it as it is and the board stays
		// 2007.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://craigslist.example/sss/1.html");
		idle();
		assertEquals("http://craigslist.example/sss/1.html", shadowOf(view).getLastLoadedUrl());
		assertEquals(2007, activity.getCsp().getCsp());
	}
}
