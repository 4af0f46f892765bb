/*
 * Drives a ClassifiedsPostView under Robolectric, with a shadow that notes every loadUrl call and
 * the web view that made it. The before method sets a logged-in user and builds the view into a
 * layout. logIn fills the password, clicks login and answers the login page, and page() plays the
 * page's script calling the view's "droid" interface. The long test then steps through posting,
 * using finished() to fire each page-finished callback, and checks the ad, the flipper and the
 * backend's info page for the run.
 */
package com.pelvora.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.evvodor.android.FetchURL;
import com.evvodor.android.User;
import com.pelvora.android.utility.Classified;
import com.pelvora.android.utility.ClassifiedsPostView;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Installs LastWebView for every WebView the tests create, so loads made by views that no test
 * holds are still seen.
 */
@Config(shadows = PostViewTest.LastWebView.class)
public class PostViewTest extends AppTestBase {
	// Keeps the web view that last loaded a page (the login view is hidden, held by no one) and what was loaded
	@Implements(WebView.class)
	public static class LastWebView extends ShadowWebView {
		/**
		 * Static and overwritten by each load, so logIn must read it right after the click whose
		 * load it wants.
		 */
		static WebView last;
		/**
		 * Appended in load order, which lets the posting test take the entry before the newest one
		 * as the submitted form.
		 */
		static final List<String> loaded = new ArrayList<String>();
		@RealObject WebView real;

		@Implementation
		protected void loadUrl(final String url) {
			// Recorded before delegating, and super still runs so that getLastLoadedUrl keeps
			// working for the tests.
			last = real;
			loaded.add(url);
			super.loadUrl(url);
		}
	}

	/**
	 * Tests read back what the view writes into it, such as the run length from the duration page.
	 */
	private Classified ad;
	/**
	 * The view fills this layout, and tests reach its child views through findViewById and
	 * getChildAt.
	 */
	private LinearLayout main;

	@Before
	public void showView() {
		final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		final User ann = new User();
		ann.setEmail("ann@example.com");
		ann.setPassword("secret");
		// The user must be in place before the view is built, since the first test expects her
		// email already in the form.
		ann.setLoggedIn(true);
		((AppGlobals) screen.getApplication()).setCurrentUser(ann);
		ad = new Classified();
		// The same anum is asked for on the info page at the end of the posting test.
		ad.setAnum(103);
		main = new LinearLayout(screen);
		new ClassifiedsPostView(screen, main, ad, 500);
	}

	// The page's JavaScript calling window.droid.<call>(html) of a view, on the web view's own thread
	private void page(final WebView view, final String call, final String html) throws Exception {
		final Object droid = shadowOf(view).getJavascriptInterface("droid");
		final Method m = droid.getClass().getMethod(call, String.class);
		// Lets invoke work even when the interface object's class is not public.
		m.setAccessible(true);
		final FutureTask<Object> bridge = new FutureTask<Object>(() -> m.invoke(droid, html));
		new Thread(bridge).start();
		// Waits for the call, and rethrows any exception from it wrapped in an ExecutionException,
		// so a failing interface method fails the test.
		bridge.get();
		idle();
	}

	private WebView logIn(final String html) throws Exception {
		((EditText) main.findViewById(R.id.password_edit)).setText("pw");
		main.findViewById(R.id.cl_login).performClick();
		final WebView login = LastWebView.last;
		// The email comes from the current user, with @ encoded as %40, and the password from the
		// field typed into above.
		assertTrue(shadowOf(login).getLastLoadedUrl().contains("inputEmailHandle=ann%40example.com&inputPassword=pw"));
		// Callers pass the page from inside the title onward, so the title text and the body
		// decide how the view reads the login.
		page(login, "checkLogin", "<head><title>" + html + "</body>");
		// The posting steps run in this web view, not in the login one.
		return (WebView) main.findViewById(R.id.clwebview);
	}

	private void finished(final WebView view) {
		// The shadow only records loads and fires no client callbacks, so each step of the posting
		// flow is advanced by hand with the last loaded URL.
		shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void postStepsRecordCraigslistRun() throws Exception {
		assertEquals("ann@example.com", ((EditText) main.findViewById(R.id.email_edit)).getText().toString());
		final WebView post = logIn("craigslist: account</title></head><body><p>Welcome back");
		final ViewFlipper flipper = (ViewFlipper) main.getChildAt(0);
		// A login page titled as the account page moves the flipper to child 4.
		assertEquals(4, flipper.getDisplayedChild());
		// nothing gives a region, post path or subarea: the posting pages ask for them
		assertEquals("https://post.craigslist.org///", shadowOf(post).getLastLoadedUrl());
		finished(post); // the form, filled in and sent
		// Finishing the form page makes the view load again, so the form is the second newest
		// load.
		final String form = LastWebView.loaded.get(LastWebView.loaded.size() - 2);
		assertTrue(form.contains("Tube radio, powers on") && !form.contains("C!2C"));
		finished(post); // the preview
		page(post, "checkDuration", "<head></head><body><form><p>Your posting will expire from the site in 7 days.</p>");
		// The view takes 7 from the expiry sentence of the duration page and stores it on the ad.
		assertEquals(7, ad.getClDuration());
		finished(post);
		page(post, "checkPost", "<head></head><body><h3>Thanks for posting with us.</h3>");
		assertEquals(7, flipper.getDisplayedChild());
		finished(post);
		page(post, "getClAnum", "<body><table><tr><th>status</th></tr><tr style=\"background:lightgreen\">"
				+ "<td class=\"status\">Active</td><td>4519283746</td><td>Old radio</td></tr></table>");

		final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		day.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The expected end day is now plus 7 × 86,400,000 ms, formatted in UTC as yyyy-MM-dd.
		final String end = day.format(new Date(System.currentTimeMillis() + 7 * 86400000L));
		// The info page must list the run with its site, that end day and the number taken from
		// the status table.
		assertTrue(FetchURL.get("http://classifieds.example/ads/uba.php?cmd=info&anum=103")
				.contains("<li>Site 15 until " + end + " (4519283746)</li>"));
	}

	@Test
	public void buildsForALoggedOutUser() {
		// A second layout, so this view is built apart from the one made in showView.
		final LinearLayout other = new LinearLayout(main.getContext());
		((AppGlobals) main.getContext().getApplicationContext()).setCurrentUser(new User());
		new ClassifiedsPostView(main.getContext(), other, ad, 500);
		// A User with nothing set leaves the email field empty.
		assertEquals("", ((EditText) other.findViewById(R.id.email_edit)).getText().toString());
	}

	@Test
	public void loginErrorPagesAlert() throws Exception {
		logIn("Telephone Account Verification</title></head><body>");
		assertEquals("CraigsList needs you to verify your account via telephone.  Please go online.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		logIn("craigslist: log in</title></head><body><p class=\"error\">Invalid password</p>");
		assertEquals("There was a problem login you in with these credentials.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After the rejected password the flipper shows child 3.
		assertEquals(3, ((ViewFlipper) main.getChildAt(0)).getDisplayedChild());
	}
}
