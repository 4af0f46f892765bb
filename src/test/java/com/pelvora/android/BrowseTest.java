/*
 * Drives the browse page and the My Ads page against StandInServer under Robolectric: walking the
 * category tree, listing a category's board and Craigslist ads, searching, opening ads and walking
 * back, and replying and logging in with and without a saved login. Each test launches the
 * activity fresh and checks visible rows, the flipper's shown child and the requests the server
 * logged. Row positions follow the server's fixed data, so a change there shifts the expected
 * texts and indexes.
 */
package com.pelvora.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evvodor.android.FetchURL;
import com.evvodor.android.ModClassifiedsBrowseFragment;
import com.evvodor.android.User;
import com.pelvora.android.standin.StandInServer;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BrowseTest extends AppTestBase {
	/**
	 * The first pager page, set by start.
	 */
	private ModClassifiedsBrowseFragment browse;

	/**
	 * Every test must call this before touching browse.
	 */
	private void start() {
		launch();
		browse = page(0);
	}

	// the requests of this test (the server's reset clears the log) that contain part
	private int sent(final String part) {
		// Counts instead of checking presence, so a request sent twice fails the tests.
		int n = 0;
		for (final String r : StandInServer.requests())
			if (r.contains(part))
				n++;
		return n;
	}

	private ListView list(final int id) {
		return (ListView) find(browse, id);
	}

	private void clickRow(final ListView list, final int position) {
		// Clicks a freshly made row view and passes the position as both position and id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	private int flipped() {
		// The shown screen: 0 tree, 1 ad list, 2 one ad, 3 reply form, as the tests below use
		// them.
		return ((ViewFlipper) find(browse, R.id.flipper)).getDisplayedChild();
	}

	// opens the ads of category row 0 (For Sale) through its "read ads" area
	private ListView openForSale() {
		final ListView cats = list(R.id.clbrowselist);
		// Clicks the row's inner area, because a click on the row itself expands the tree instead.
		cats.getAdapter().getView(0, null, cats).findViewById(R.id.readadsclickarea).performClick();
		idle();
		return list(R.id.listclassifieds);
	}

	@Test
	public void categoryTreeExpandsAndCollapsesByLevel() {
		start();
		final ListView cats = list(R.id.clbrowselist);
		// Expanding For Sale inserts its two children right under it.
		clickRow(cats, 0);
		assertEquals(Arrays.asList("For Sale", "Furniture", "Electronics", "Jobs", "Premium Listings"),
				texts(cats, R.id.toptext));
		final View furniture = cats.getAdapter().getView(1, null, cats);
		// A level-one row is indented 20 pixels.
		assertEquals(20, furniture.getPaddingLeft());
		// Furniture has children and shows its leader; Electronics, a leaf, hides its leader but
		// keeps the space.
		assertEquals(View.VISIBLE, furniture.findViewById(R.id.leader).getVisibility());
		assertEquals(View.INVISIBLE,
				cats.getAdapter().getView(2, null, cats).findViewById(R.id.leader).getVisibility());
		clickRow(cats, 1);
		// Expanding Furniture puts its child right below it, at row 2.
		assertEquals("Antiques", texts(cats, R.id.toptext).get(2));
		// collapsing a branch hides its whole subtree; opened again its children show collapsed
		clickRow(cats, 0);
		assertEquals(Arrays.asList("For Sale", "Jobs", "Premium Listings"), texts(cats, R.id.toptext));
		clickRow(cats, 0);
		assertEquals(Arrays.asList("For Sale", "Furniture", "Electronics", "Jobs", "Premium Listings"),
				texts(cats, R.id.toptext));
		// Expanding and collapsing never leave the tree screen.
		assertEquals(0, flipped());
		// a leaf opens its ads
		clickRow(cats, 2);
		assertEquals(1, flipped());
		assertEquals("Electronics", ((TextView) find(browse, R.id.pagetitle)).getText().toString());
		// Opening the leaf makes exactly one request for this feed path.
		assertEquals(1, sent("/ela/index.rss"));
	}

	@Test
	public void adsOfCategoryShowBoardAndCraigslistSections() {
		// Granted before launch so location updates can be registered.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		start();
		final Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.8);
		here.setLongitude(-89.6);
		// The fix must arrive before the category opens so the browse request carries it.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		idle();
		final ListView ads = openForSale();
		// The request puts longitude before latitude and ends with the category path.
		assertEquals(1, sent("cmd=browse&csp=2007&master=500&longitude=-89.6&latitude=39.8&path=001"));
		// One header per source, the board first.
		assertEquals(Arrays.asList("Springfield Board", "Craigslist"), texts(ads, R.id.csptitle));
		assertEquals(Arrays.asList("3 ads", "2 ads"), texts(ads, R.id.adcount));
		assertEquals(Arrays.asList("Oak dining table", "Walnut dresser", "Laptop stand",
				"Garden bench $60", "Snow blower $300"), texts(ads, R.id.linertext));
		// A board ad without a price shows ""; the Craigslist ads carry their price in both the
		// liner and the price column.
		assertEquals(Arrays.asList("$120", "$250", "", "$60", "$300"), texts(ads, R.id.pricetext));
		// A fixed zone and clock make the date texts repeatable.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		SystemClock.setCurrentTimeMillis(1797422400000L);
		// replace turns the narrow no-break spaces that newer time formats put before AM or PM
		// into plain spaces.
		assertEquals("[6 days ago, 9:00 AM, 4 days ago, 3:30 PM, Yesterday, 12:00 PM, Yesterday, 3:00 PM,"
				+ " 2 days ago, 9:30 PM]", texts(ads, R.id.datetext).toString().replace('\u202f', ' '));
	}

	@Test
	public void searchAsksBothSources() {
		start();
		final ListView ads = openForSale();
		final View box = ads.getAdapter().getView(0, null, ads);
		final EditText query = (EditText) box.findViewById(R.id.searchText);
		query.setText("a");
		// The search box is row 0 of the ad list.
		box.findViewById(R.id.gosearch).performClick();
		idle();
		// A one-letter query sends nothing to either source.
		assertEquals(0, sent("query=a&"));
		query.setText("ch");
		box.findViewById(R.id.gosearch).performClick();
		idle();
		// Two letters send one request to each source.
		assertEquals(1, sent("/search/sss?query=ch&"));
		assertEquals(1, sent("cmd=search&csp=2007&query=ch&master=500&path=001"));
		// The list then holds only the matches, one per source, with the counts updated.
		assertEquals(Arrays.asList("Oak dining table", "Garden bench $60"), texts(ads, R.id.linertext));
		assertEquals(Arrays.asList("1 ads", "1 ads"), texts(ads, R.id.adcount));
	}

	@Test
	public void viewAdsAndWalkBack() {
		start();
		final TextView title = (TextView) find(browse, R.id.pagetitle);
		final String treeTitle = title.getText().toString();
		final ListView ads = openForSale();
		assertEquals("For Sale", title.getText().toString());
		final WebView web = (WebView) find(browse, R.id.adwebview);
		// rows: search box, board header, 3 board ads, Craigslist header, 2 Craigslist ads
		clickRow(ads, 2);
		// Row 2 is the first board ad; it opens the single-ad screen with its html loaded as data.
		assertEquals(2, flipped());
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Solid oak dining table"));
		// Board ads show the ad commands.
		assertEquals(View.VISIBLE, find(browse, R.id.adcommands).getVisibility());
		click(browse, R.id.donebutton);
		assertEquals(1, flipped());
		assertEquals(View.GONE, find(browse, R.id.adcommands).getVisibility());
		clickRow(ads, 2);
		// Reopening the ad reuses its fetched html, so the view request went out only once.
		assertEquals(1, sent("cmd=view&anum=101"));
		click(browse, R.id.backbutton);
		clickRow(ads, 6);
		// A Craigslist row loads its own page address instead of html, with no ad commands.
		assertEquals("http://craigslist.example/sss/1.html", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, find(browse, R.id.adcommands).getVisibility());
		click(browse, R.id.backbutton);
		assertEquals(1, flipped());
		// Back walks one screen at a time, ending on the tree.
		click(browse, R.id.backbutton);
		assertEquals(0, flipped());
		assertEquals(View.INVISIBLE, find(browse, R.id.backbutton).getVisibility());
		assertEquals(treeTitle, title.getText().toString());
	}

	private Dialog logIn(final String email, final String password) {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.login_email)).setText(email);
		((EditText) dialog.findViewById(R.id.login_password)).setText(password);
		dialog.findViewById(R.id.login_button).performClick();
		idle();
		return dialog;
	}

	@Test
	public void replyLoggedOutOpensTheLoginDialog() {
		start();
		// Row 3 is the second board ad, the dresser.
		clickRow(openForSale(), 3);
		click(browse, R.id.replybutton);
		final Dialog dialog = logIn("ann@example.com", "secret");
		// A successful login closes the dialog.
		assertFalse(dialog.isShowing());
		final User user = activity.getCurrentUser();
		assertTrue(user.isLoggedIn());
		assertEquals(1, user.getId());
		// The login is saved in master 500's preferences.
		assertEquals("ann@example.com", activity.getSharedPreferences("USER500", 0).getString("email", null));
		// The page stays on the ad instead of going on to the reply form.
		assertEquals(2, flipped());
	}

	@Test
	public void replyLoggedInReachesTheOwner() throws Exception {
		// A saved email makes the user count as logged in when the app loads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("USER500", 0).edit()
				.putString("email", "ann@example.com").putString("password", "secret").putInt("id", 1).commit();
		start();
		clickRow(openForSale(), 3);
		click(browse, R.id.replybutton);
		// Logged in, Reply goes straight to the form.
		assertEquals(3, flipped());
		((EditText) find(browse, R.id.replyform)).setText("Would you take 200?");
		// False because the request waits in the held background work and goes out only after the
		// click returns.
		assertFalse(sentInClick(browse, R.id.sendreply, "cmd=Reply")); // not on the UI thread
		// Sending returns the page to the ad.
		assertEquals(2, flipped());
		// the dresser (102) belongs to bob
		assertTrue(FetchURL.get("http://classifieds.example/ads/uba.php?cmd=GetMessages&email=bob@example.com&password=secret")
				.contains("Would you take 200?"));
		// a reply that can't be sent says so and stays in the form
		click(browse, R.id.replybutton);
		// Points the page's baseURL at a host that can't be reached, so the next send fails.
		unreachable(browse, ModClassifiedsBrowseFragment.class);
		click(browse, R.id.sendreply);
		assertEquals("The reply was not sent", ShadowToast.getTextOfLatestToast());
		// The form stays open with the text still in it.
		assertEquals(3, flipped());
	}

	@Test
	public void failedLoginSaysSoAndCallsTheFailureHandler() {
		start();
		// My Ads' Post, logged out, opens the dialog with the page's failure handler
		final Fragment my = page(1);
		// Post, pressed while logged out.
		click(my, R.id.command);
		final ViewFlipper flipper = (ViewFlipper) find(my, R.id.myadsflipper);
		// Child 3 shows while the dialog is open.
		assertEquals(3, flipper.getDisplayedChild());
		final Dialog dialog = logIn("bob@example.com", "wrong");
		// A failed login keeps the dialog open for another try.
		assertTrue(dialog.isShowing());
		assertEquals("Login failed: Wrong email or password",
				((TextView) dialog.findViewById(R.id.login_message)).getText().toString());
		// The user stays logged out.
		assertFalse(activity.getCurrentUser().isLoggedIn());
		assertEquals(6, flipper.getDisplayedChild()); // the handler shows the login screen
	}
}
