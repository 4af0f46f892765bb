/*
 * Robolectric tests of the My Ads page, page 1, driven through its flipper: login is child 6, the
 * ad list child 0, an ad's view child 1, the deluxe page child 2, the category chooser child 3 and
 * the post form child 4. The page is held in the field my, set by login. Rows are rebuilt straight
 * from the list adapter. The Craigslist helpers drive the web view in the latest popup and call
 * its "droid" JavaScript interface from another thread. PayPal payment is switched with
 * setPaidForTesting and turned off after every test. The last test checks Classified's run
 * bookkeeping on its own.
 */
package com.pelvora.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evvodor.android.FetchURL;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalActivity;
import com.pelvora.android.utility.Classified;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

// The My Ads page of MyMapActivity on the stand-in server
public class MyAdsTest extends AppTestBase {
	/**
	 * The path and command prefix that the page's api.php calls start with in the checked
	 * requests.
	 */
	private static final String API = "/api.php?cmd=";
	/**
	 * The My Ads fragment; set by login, and again after the activity is recreated.
	 */
	private Fragment my;

	/**
	 * Turns paid checkouts off after every test, whether or not that test turned them on.
	 */
	@After
	public void unpaid() {
		PayPal.setPaidForTesting(false);
	}

	// Starts the app and logs Ann in from the My Ads page
	private void login() {
		login("ann@example.com");
	}

	/**
	 * Expects the login screen first, then fills and submits the dialog. The password is always
	 * "secret", so only the account varies between tests.
	 */
	private void login(final String email) {
		launch();
		my = page(1);
		assertEquals(6, flipper()); // the login screen
		click(my, R.id.loginbutton);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.login_email)).setText(email);
		((EditText) dialog.findViewById(R.id.login_password)).setText("secret");
		dialog.findViewById(R.id.login_button).performClick();
		idle();
	}

	private int flipper() {
		return ((ViewFlipper) find(my, R.id.myadsflipper)).getDisplayedChild();
	}

	private ListView list() {
		return (ListView) find(my, R.id.listmyclassifieds);
	}

	/**
	 * Builds row i with no recycled view, so each call reflects the adapter's current data rather
	 * than a view on screen.
	 */
	private View row(final int i) {
		return list().getAdapter().getView(i, null, list());
	}

	private void clickRow(final int i, final int id) {
		row(i).findViewById(id).performClick();
		idle();
	}

	private Classified ad(final int i) {
		return (Classified) list().getAdapter().getItem(i);
	}

	/**
	 * The argument is a DialogInterface button constant such as BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE.
	 */
	private static void clickDialog(final int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
	}

	private static String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void listsTheUsersAdsAfterLogin() {
		login();
		assertEquals(0, flipper());
		// the password goes in the posted form, not in the address
		assertTrue(requested(API + "MyAds&email=ann%40example.com&csp="));
		assertEquals(Arrays.asList("Oak dining table", "Old radio"), texts(list(), R.id.linertext));
		assertEquals(Arrays.asList("Price: $120.00", "Price: $15.00"), texts(list(), R.id.pricetext));
		assertTrue(texts(list(), R.id.datetext).get(0).startsWith("Created: 12/10/2026"));
		// 101 runs on the board with its expiry, 103 does not
		assertTrue(((CheckBox) row(0).findViewById(R.id.adconnectcb)).isChecked());
		assertTrue(((TextView) row(0).findViewById(R.id.evvodor_status)).getText().toString().startsWith("Expires: "));
		assertFalse(((CheckBox) row(1).findViewById(R.id.adconnectcb)).isChecked());
		assertEquals(View.GONE, row(1).findViewById(R.id.evvodor_status).getVisibility());
		// Furniture has a clcat and an ACPath, Electronics a clcat only
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.craigslistcbrow).getVisibility());
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.deluxecbrow).getVisibility());
		assertEquals(View.GONE, row(1).findViewById(R.id.deluxecbrow).getVisibility());
	}

	@Test
	public void viewShowsTheAdAndInfoLoadsItsInfoPage() {
		login();
		// Row 0 is ad 101. View flips to child 1 and loads the ad's HTML with a base URL, while
		// info loads the ad's info address in the same web view.
		clickRow(0, R.id.viewad);
		assertEquals(1, flipper());
		final WebView web = (WebView) find(my, R.id.adwebview);
		assertEquals("<p>Solid oak dining table, seats six. Some scratches on the top.</p>",
				shadowOf(web).getLastLoadDataWithBaseURL().data.trim());
		click(my, R.id.infobutton);
		assertEquals("http://classifieds.example/api.php?cmd=info&anum=101", shadowOf(web).getLastLoadedUrl());
		click(my, R.id.adbutton);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Solid oak"));
		click(my, R.id.backbutton);
		assertEquals(0, flipper());
	}

	@Test
	public void deleteRefusesARunningAdAndDeletesAnotherOnConfirm() {
		login();
		// Row 0 runs on the board, so delete only shows a refusal. Row 1 (ad 103) is asked twice:
		// first cancelled, leaving two ads, then confirmed, and only then is deleteAd sent.
		clickRow(0, R.id.delete);
		assertEquals("You cannot delete a classified that is running.", alertMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		clickRow(1, R.id.delete);
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, list().getAdapter().getCount());
		clickRow(1, R.id.delete);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		idle();
		assertFalse(requested("deleteAd&anum=101"));
		assertTrue(requested(API + "deleteAd&anum=103"));
		assertEquals(Arrays.asList("Oak dining table"), texts(list(), R.id.linertext));
		// The server no longer lists the radio either, as a direct MyAds fetch with the password
		// in the address shows.
		assertFalse(FetchURL.get("http://classifieds.example/api.php?cmd=MyAds&email=ann%40example.com&password=secret")
				.contains("Old radio"));
	}

	@Test
	public void aRecycledRowShowsThePriceOfTheNextAd() {
		// The first ad of this account has no price, so its row hides the price text. Once that ad
		// is deleted, handing the same row back as convertView for the next ad must show that ad's
		// price again, not keep the hidden state.
		login("cy@example.com");
		final View first = row(0);
		assertEquals(View.INVISIBLE, first.findViewById(R.id.pricetext).getVisibility());
		clickRow(0, R.id.delete);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		idle();
		final View recycled = list().getAdapter().getView(0, first, list());
		assertEquals("Price: $40.00", ((TextView) recycled.findViewById(R.id.pricetext)).getText().toString());
		assertEquals(View.VISIBLE, recycled.findViewById(R.id.pricetext).getVisibility());
	}

	// Post -> category chooser -> form
	private void openForm(final int... categories) {
		click(my, R.id.command);
		assertEquals(3, flipper());
		final ListView chooser = (ListView) find(my, R.id.postcatlist);
		// Positions are clicked in turn because expanding a branch shifts the rows below it. Jobs
		// is position 1 in the unexpanded chooser but 3 once For Sale is open.
		for (final int position : categories) {
			shadowOf(chooser).performItemClick(position);
			idle();
		}
		assertEquals(4, flipper());
		((EditText) find(my, R.id.postbuyline)).setText("Gardener wanted");
		((EditText) find(my, R.id.postprice)).setText("20");
	}

	@Test
	public void postWithAPictureListsTheNewAd() throws Exception {
		login();
		click(my, R.id.command);
		final ListView chooser = (ListView) find(my, R.id.postcatlist);
		assertEquals(Arrays.asList("For Sale", "Jobs", "Premium Listings"), texts(chooser, R.id.toptext));
		assertFalse(chooser.getAdapter().isEnabled(2)); // Premium Listings costs
		shadowOf(chooser).performItemClick(0);
		idle();
		assertEquals(Arrays.asList("For Sale", "Furniture", "Electronics", "Jobs", "Premium Listings"),
				texts(chooser, R.id.toptext));
		// Back leaves the chooser, but For Sale stays expanded, which is why Jobs is at position 3
		// below.
		click(my, R.id.backbutton);
		openForm(3); // Jobs

		click(my, R.id.addpicture);
		final IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// The pick intent names a file in EXTRA_OUTPUT. The test writes a 40x30 PNG there and
		// returns RESULT_OK with an empty intent, so the page has to read the picture from that
		// file.
		final File file = new File(((Uri) pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		final Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		final FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
		idle();
		final ImageView thumb = (ImageView) find(my, R.id.picthumbnail);
		assertEquals(View.VISIBLE, thumb.getVisibility());
		assertEquals(40, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

		click(my, R.id.submit);
		// The last dialog shown is the post's progress dialog. It is already closed when the click
		// returns, and the flipper is back on the list.
		final Dialog wait = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 1);
		assertTrue(wait instanceof ProgressDialog);
		assertFalse(wait.isShowing());
		assertEquals(0, flipper());
		assertEquals(Arrays.asList("Oak dining table", "Old radio", "Gardener wanted"), texts(list(), R.id.linertext));
		assertTrue(requested("&path=002&email=ann@example.com&moreinfo=&price=20"));
		// The picture is uploaded as a pictures[] part of exactly the file's size, and the new
		// ad's thumbnail address serves back the same bytes.
		assertTrue(requested("pictures[]=<file " + file.length() + " bytes>"));
		assertArrayEquals(Files.readAllBytes(file.toPath()), FetchURL.getByte(ad(2).getThumbsource()));
		// Jobs has no Craigslist category
		assertEquals(View.GONE, row(2).findViewById(R.id.craigslistcbrow).getVisibility());
	}

	@Test
	public void postWithoutAPictureLeavesAnOldOneOut() throws Exception {
		login();
		// a picture left from an earlier pick
		final File stale = new File(Environment.getExternalStorageDirectory(), "com.pelvora.android/image.jpg");
		stale.getParentFile().mkdirs();
		Files.write(stale.toPath(), new byte[] { 1, 2, 3 });
		openForm(1); // Jobs
		// Opening the form removes the leftover file, so the post below sends a thumbname but no
		// picture part.
		assertFalse(stale.exists());
		click(my, R.id.submit);
		assertTrue(requested("thumbname=image.jpg"));
		assertFalse(requested("pictures[]"));
		assertEquals("Gardener wanted", ad(2).getLiner());
		assertEquals("", ad(2).getThumbsource());
	}

	@Test
	public void postWithAPictureAGalleryPickerReturns() throws Exception {
		login();
		openForm(1); // Jobs
		click(my, R.id.addpicture);
		final IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		// the picker writes no temp file; it hands back the picture's address
		final Uri picked = Uri.parse("content://media/external/images/media/7");
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The content resolver serves the PNG bytes at the returned address, so the page reads the
		// picture through the URI and must upload png.size() bytes.
		shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		idle();
		final ImageView thumb = (ImageView) find(my, R.id.picthumbnail);
		assertEquals(40, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
		click(my, R.id.submit);
		assertTrue(requested("pictures[]=<file " + png.size() + " bytes>"));
	}

	@Test
	public void aPostTheServerNeverGetsSaysSoAndKeepsTheList() throws Exception {
		login();
		clickRow(1, R.id.delete);
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		openForm(1); // Jobs
		// the server is out of reach
		final Field base = my.getClass().getDeclaredField("baseURL");
		base.setAccessible(true);
		base.set(my, "http://unreachable.example/api.php");
		click(my, R.id.submit);
		assertEquals("The ad could not be posted", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Oak dining table", "Old radio"), texts(list(), R.id.linertext));
	}

	@Test
	public void aPostChangesTheListOnTheMainThreadOnly() throws Exception {
		login();
		openForm(1); // Jobs
		final List<Runnable> background = new ArrayList<Runnable>();
		// AsyncTask work is queued here instead of run, so the test decides where each part runs:
		// the first task on a separate thread, the second later on the test thread.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		click(my, R.id.submit);
		final Thread post = new Thread(background.remove(0));
		post.start();
		post.join();
		// The background part has finished, yet the adapter still holds two ads, so the post must
		// not touch the list off the main thread.
		assertEquals(2, list().getAdapter().getCount());
		idle();
		assertEquals(list().getAdapter().getCount(), list().getCount()); // the list is told
		// The second queued task runs on the test thread; after idle() the list shows the third
		// ad.
		background.remove(0).run();
		idle();
		assertEquals(3, list().getCount());
	}

	@Test
	public void boardRunTurnsOnAndOffAsTheServerAnswers() {
		login();
		// Ticking row 1 sends setRun with run=1 for ad 103 and, once the server agrees, shows an
		// expiry. Unticking sends run=0 and hides the status again.
		clickRow(1, R.id.adconnectcb);
		assertTrue(requested(API + "setRun&run=1&anum=103&csp=2007"));
		assertTrue(((CheckBox) row(1).findViewById(R.id.adconnectcb)).isChecked());
		assertTrue(((TextView) row(1).findViewById(R.id.evvodor_status)).getText().toString().startsWith("Expires: "));
		clickRow(1, R.id.adconnectcb);
		assertTrue(requested(API + "setRun&run=0&anum=103&csp=2007"));
		assertFalse(((CheckBox) row(1).findViewById(R.id.adconnectcb)).isChecked());
		assertEquals(View.GONE, row(1).findViewById(R.id.evvodor_status).getVisibility());
	}

	// Deluxe page from the first row on screen, a choice, checkout through the billing stand-in
	private void checkout(final int choice) {
		list().getChildAt(0).findViewById(R.id.deluxecb).performClick();
		idle();
		assertEquals(2, flipper());
		((RadioButton) find(my, choice)).setChecked(true);
		final RelativeLayout pay = (RelativeLayout) find(my, R.id.paybutton);
		// The pay area must hold exactly one child. Clicking it starts an activity for result with
		// request code 99.
		assertEquals(1, pay.getChildCount());
		pay.getChildAt(0).performClick();
		final IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(99, started.requestCode);
		// The PayPal activity is built from the started intent, and its result code and intent are
		// fed back to the page as the finished activity's result.
		final PayPalActivity paypal = Robolectric.buildActivity(PayPalActivity.class, started.intent).create().get();
		shadowOf(activity).receiveResult(started.intent, shadowOf(paypal).getResultCode(),
				shadowOf(paypal).getResultIntent());
		idle();
		assertEquals(0, flipper());
	}

	@Test
	public void deluxeRecordsRun99OnlyWhenPaid() {
		login();
		// Unpaid, the national choice sends no setRun for csp=99 and leaves the box unticked. Once
		// paid, the basic choice records a run with cost 0.99 and a TEST- transaction id.
		checkout(R.id.deluxenationalcb);
		assertFalse(requested("csp=99"));
		assertFalse(((CheckBox) list().getChildAt(0).findViewById(R.id.deluxecb)).isChecked());
		PayPal.setPaidForTesting(true);
		checkout(R.id.deluxebasiccb);
		assertTrue(requested(API + "setRun&run=1&anum=101&csp=99&cost=0.99&duration=-1&reference=&transactionid=TEST-"));
		assertTrue(((CheckBox) row(0).findViewById(R.id.deluxecb)).isChecked());
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.deluxe_status).getVisibility());
	}

	/**
	 * The latest popup window the application showed; the Craigslist flows open in it.
	 */
	private PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private WebView craigslist() {
		return (WebView) popup().getContentView().findViewById(R.id.clwv);
	}

	// The page's script reports to the interface as the web view lets it, on the web view's own thread
	private void page(final String method, final String json) throws Exception {
		final Object droid = shadowOf(craigslist()).getJavascriptInterface("droid");
		final Method m = droid.getClass().getMethod(method, String.class);
		// Page script can only reach methods marked @JavascriptInterface, so the test rejects any
		// other method.
		assertTrue(m.isAnnotationPresent(JavascriptInterface.class));
		m.setAccessible(true);
		// The call runs through a FutureTask on a new thread, and get() rethrows whatever it
		// throws wrapped in an ExecutionException, so a failing call fails the test. idle() then
		// runs before the caller asserts.
		final FutureTask<Object> bridge = new FutureTask<Object>(() -> m.invoke(droid, json));
		new Thread(bridge).start();
		bridge.get();
		idle();
	}

	// The web view finishes loading a page: the script goes in after craigsAd
	private String injected() throws Exception {
		// onPageFinished is invoked by hand with the last URL. The page then loads a javascript:
		// URL holding the craigsAd object followed by the asset craigslist.js.
		shadowOf(craigslist()).getWebViewClient().onPageFinished(craigslist(),
				shadowOf(craigslist()).getLastLoadedUrl());
		final String js = shadowOf(craigslist()).getLastLoadedUrl();
		final String script = FetchURL.convertStreamToString(activity.getAssets().open("craigslist.js"));
		assertFalse(script.contains("//")); // a line comment would end the one-line script
		assertTrue(js.startsWith("javascript:") && js.contains("var craigsAd =  \n{"));
		// Newlines are dropped on both sides because the script is sent as one line, and it must
		// follow the closing "};" of craigsAd directly.
		assertTrue(js.replace("\n", "").endsWith("};" + script.replace("\n", "")));
		return js;
	}

	@Test
	public void craigslistPostRecordsRun15AndDeleteRemovesIt() throws Exception {
		login();
		// Row 0 (ad 101) opens the popup on the login page, and the injected script asks for
		// checklogin.
		clickRow(0, R.id.craigslistcb);
		assertTrue(popup().isShowing());
		assertEquals("https://accounts.craigslist.org/login", shadowOf(craigslist()).getLastLoadedUrl());
		assertTrue(injected().contains("\"cmd\":\"checklogin\""));
		// A logged-in report makes the page fetch the ad's data with getcraigslist and load the
		// post page, where the injected command is post with the ad's fields.
		page("clResult", "{\"page\":\"login\",\"status\":\"OK\",\"message\":\"true\"}");
		assertTrue(requested(API + "getcraigslist&anum=101"));
		assertEquals("https://post.craigslist.org", shadowOf(craigslist()).getLastLoadedUrl());
		final String post = injected();
		assertTrue(post.contains("\"cmd\":\"post\"") && post.contains("\"liner\":\"Oak dining table\"")
				&& post.contains("\"clcat\":10") && post.contains("\"email\":\"ann@example.com\""));
		// The duration comes from the preview report and the reference from the manage report's
		// adnum; together they make up the run 15 record.
		page("clResult", "{\"page\":\"preview\",\"status\":\"OK\",\"duration\":45}");
		page("clResult", "{\"page\":\"manage\",\"status\":\"OK\",\"adnum\":\"7712345678\","
				+ "\"message\":\"Your ad is posted on Craigslist\"}");
		assertTrue(requested(API + "setRun&run=1&anum=101&csp=15&duration=45&reference=7712345678"));
		assertEquals("Your ad is posted on Craigslist", alertMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertFalse(popup().isShowing());
		assertTrue(((CheckBox) row(0).findViewById(R.id.craigslistcb)).isChecked());

		// Now that the ad is posted, a second tick loads the ad's manage page under its reference
		// after login and injects delete. A PROCESSING report records nothing; only OK sends
		// run=0.
		clickRow(0, R.id.craigslistcb);
		page("clResult", "{\"page\":\"login\",\"status\":\"OK\",\"message\":\"true\"}");
		assertEquals("https://post.craigslist.org/manage/7712345678", shadowOf(craigslist()).getLastLoadedUrl());
		assertTrue(injected().contains("\"cmd\":\"delete\""));
		page("clResult", "{\"page\":\"delete\",\"status\":\"PROCESSING\"}");
		assertFalse(requested("run=0"));
		page("clResult", "{\"page\":\"delete\",\"status\":\"OK\",\"message\":\"Deleted\"}");
		assertTrue(requested(API + "setRun&run=0&anum=101&csp=15"));
		assertEquals("The ad is no longer running on Craigslist", alertMessage());
		assertFalse(((CheckBox) row(0).findViewById(R.id.craigslistcb)).isChecked());
	}

	@Test
	public void craigslistAsksForItsLoginAndReportsProgressAndErrors() throws Exception {
		login();
		// Row 1 (ad 103): a failed login with showpage asks for credentials. They are sent
		// URL-encoded in the login address (@ as %40, & as %26), and nothing is fetched until a
		// later login report succeeds.
		clickRow(1, R.id.craigslistcb);
		page("clResult", "{\"page\":\"login\",\"status\":\"OK\",\"message\":\"false\",\"showpage\":true}");
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.email_edit)).setText("ann@example.com");
		((EditText) dialog.findViewById(R.id.password_edit)).setText("p&w");
		dialog.findViewById(R.id.cl_login).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("https://accounts.craigslist.org/login?loginType=L&step=confirmation"
				+ "&inputEmailHandle=ann%40example.com&inputPassword=p%26w", shadowOf(craigslist()).getLastLoadedUrl());
		assertFalse(requested("getcraigslist"));
		page("clResult", "{\"page\":\"login\",\"status\":\"OK\",\"message\":\"true\"}");
		assertTrue(requested(API + "getcraigslist&anum=103"));

		// The bar follows the reported page: cat sets 20 and an UNKNOWN status sets 100 without a
		// new alert, while ERROR shows its message and records no run.
		final ProgressBar bar = (ProgressBar) popup().getContentView().findViewById(R.id.pbar);
		page("clResult", "{\"page\":\"cat\",\"status\":\"OK\"}");
		assertEquals(20, bar.getProgress());
		page("clResult", "{\"page\":\"redirect\",\"status\":\"UNKNOWN\",\"message\":\"odd page\"}");
		assertEquals(100, bar.getProgress());
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
		page("clResult", "{\"page\":\"manage\",\"status\":\"ERROR\",\"message\":\"Craigslist did not give an ad number\"}");
		assertEquals("Craigslist did not give an ad number", alertMessage());
		assertFalse(requested("csp=15"));
		// checkLogin receives the login page's HTML, and an error paragraph in it brings up the
		// credentials alert.
		page("checkLogin", "<head><title>craigslist: log in</title></head><body><p class=\"error\">Invalid password</p>");
		assertEquals("There was a problem login you in with these credentials.", alertMessage());
	}

	@Test
	public void recreateKeepsTheUserAndTheirAds() {
		login();
		// only the page's saved state can bring the user back now
		activity.getSharedPreferences("USER500", 0).edit().clear().commit();
		// recreate replaces the activity, so activity and my are fetched again before asserting.
		controller.recreate();
		activity = controller.get();
		idle();
		my = page(1);
		assertTrue(activity.getCurrentUser().isLoggedIn());
		assertEquals(0, flipper());
		assertEquals(Arrays.asList("Oak dining table", "Old radio"), texts(list(), R.id.linertext));
	}

	@Test
	public void runsOfAnAd() {
		// A second insertRun for board 15 replaces the first, leaving reference "2" and two runs
		// in all. Deleting 2007 leaves 15 running, and deleting 15 leaves no run.
		final Classified ad = new Classified();
		assertFalse(ad.isRunning());
		ad.insertRun(15, "1");
		ad.insertRun(15, "2");
		ad.insertRun(2007, "");
		assertEquals(2, ad.getRuns().size());
		assertEquals("2", ad.getRun(15).getReference());
		ad.deleteRun(2007);
		assertTrue(ad.isRunning() && ad.isRunning(15) && !ad.isRunning(2007));
		ad.deleteRun(15);
		assertFalse(ad.isRunning());
	}
}
