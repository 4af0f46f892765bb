/*
 * Robolectric tests of the messages page, page 2 of the activity. They log in through
 * ClassifiedsLoginDialog, list threads with unread bullets and pictures, open a thread's bubbles,
 * and reply to or delete threads, checking what reaches the server. The fields messages and list
 * are set by open(), which must run before row, openThread, bubble or bubbles; calling it again
 * relaunches and rereads both. The second test seeds a saved login in the USER500 preferences
 * instead of using the dialog, then cuts the fragment off from the server to check the failure
 * toasts.
 */
package com.pelvora.android;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evvodor.android.ClassifiedsLoginDialog;
import com.evvodor.android.FetchURL;
import com.evvodor.android.ModClassifiedsMessagesFragment;
import com.ocpsoft.pretty.time.PrettyTime;
import com.pelvora.android.standin.StandInServer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MessagesTest extends AppTestBase {

	private ModClassifiedsMessagesFragment messages;
	private ListView list;

	@Test
	public void logInListOpenReplyAndDeleteThreads() throws Exception {
		// Ann asks Bob about his ad without a picture: a second, read conversation
		FetchURL.get("http://api.example/service.php?cmd=Reply&email=ann@example.com&anum=104&msg=Free%3F");
		open();
		final ViewFlipper flipper = (ViewFlipper) find(messages, R.id.messagesflipper);
		// Before login the flipper shows child 2; the thread list is child 0 and an open thread is
		// child 1.
		assertEquals(2, flipper.getDisplayedChild());

		click(messages, R.id.msgloginbutton);
		final Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login instanceof ClassifiedsLoginDialog);
		((EditText) login.findViewById(R.id.login_email)).setText("ann@example.com");
		((EditText) login.findViewById(R.id.login_password)).setText("secret");
		login.findViewById(R.id.login_button).performClick();
		idle();
		// the login and the list are asked with the password posted, not in the address
		assertTrue(requested("cmd=GetMessages&email=ann%40example.com&"));
		// Each logged request that carries a password must end with it, so no parameter follows
		// the password.
		for (final String r : StandInServer.requests())
			if (r.contains("password"))
				assertTrue(r, r.endsWith("&password=secret"));

		assertEquals(0, flipper.getDisplayedChild());
		assertEquals(asList("Bob:", "Bob:"), texts(list, R.id.displayname));
		assertEquals(asList("Walnut dresser", "Laptop stand"), texts(list, R.id.linertext));
		assertEquals(asList("Yes, you can see it on Saturday.", "Free?"), texts(list, R.id.teaser));
		final View unread = row(0), read = row(1);
		assertEquals(View.VISIBLE, unread.findViewById(R.id.bullet).getVisibility());
		assertEquals(View.INVISIBLE, read.findViewById(R.id.bullet).getVisibility());
		assertEquals(R.drawable.noimage, shadowOf(((ImageView) read.findViewById(R.id.icon))
				.getDrawable()).getCreatedFromResId());
		final ImageView picture = (ImageView) unread.findViewById(R.id.icon);
		// The unread row's picture arrives asynchronously. The loop polls up to 100 times, 20 ms
		// apart (about 2 s), while the drawable still comes from a resource id, then asserts that
		// it no longer does (-1).
		for (int i = 0; i < 100 && shadowOf(picture.getDrawable()).getCreatedFromResId() != -1; i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(-1, shadowOf(picture.getDrawable()).getCreatedFromResId());

		// the thread: Ann's own line, then Bob's, dated from the server's seconds
		openThread(0);
		assertEquals(1, flipper.getDisplayedChild());
		// The list holds six strings: the title, text and date of each of the two bubbles, in that
		// order.
		assertEquals(asList("You Said  ", "Is the dresser still available?", when(1797272400L),
				"Bob", "Yes, you can see it on Saturday.", when(1797278700L)), bubbles());

		((EditText) find(messages, R.id.replyform)).setText("Saturday suits me.");
		assertFalse(sentInClick(messages, R.id.sendreply, "cmd=Reply&csp=2007")); // not on the UI thread
		assertTrue(requested("cmd=Reply&csp=2007&toid=2&email=ann@example.com&anum=102&msg=Saturday suits me."));
		// After the reply the page is back on the list, where the thread's teaser has become the
		// text just sent.
		assertEquals(0, flipper.getDisplayedChild());
		assertEquals(asList("Saturday suits me.", "Free?"), texts(list, R.id.teaser));

		openThread(1);
		// After the reply, row 1 is the thread about ad 104, so the delete names anum=104 and only
		// the dresser thread stays listed.
		assertFalse(sentInClick(messages, R.id.deletethread, "cmd=DeleteInbox"));
		assertTrue(requested("cmd=DeleteInbox&csp=2007&email=ann@example.com&toid=2&anum=104"));
		assertEquals(asList("Walnut dresser"), texts(list, R.id.linertext));

		// the next list, with the saved login: the reply is in, the deleted thread gone
		open();
		assertEquals(asList("Walnut dresser"), texts(list, R.id.linertext));
		openThread(0);
		// Indices 6 and 7 are the third bubble's title and text: the reply kept by the server
		// follows the two earlier lines.
		assertEquals(asList("You Said  ", "Saturday suits me."), bubbles().subList(6, 8));
		// each bubble draws its own background
		assertNotSame(bubble(0).getBackground(), bubble(2).getBackground());
	}

	@Test
	public void replyAndDeleteThatFailSaySoAndStayOnTheThread() throws Exception {
		// A saved login under USER500 lets open() start logged in without the dialog.
		RuntimeEnvironment.getApplication().getSharedPreferences("USER500", 0).edit()
				.putString("email", "ann@example.com").putString("password", "secret").putInt("id", 1).commit();
		open();
		openThread(0);
		// The cut comes after the thread is open, so only the reply and the delete fail.
		unreachable(messages, ModClassifiedsMessagesFragment.class);
		final EditText form = (EditText) find(messages, R.id.replyform);
		form.setText("Still there?");
		click(messages, R.id.sendreply);
		assertEquals("The reply was not sent", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ((ViewFlipper) find(messages, R.id.messagesflipper)).getDisplayedChild());
		// A failed reply keeps the typed text and leaves the thread on screen.
		assertEquals("Still there?", form.getText().toString());
		click(messages, R.id.deletethread);
		assertEquals("The thread was not deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ((ViewFlipper) find(messages, R.id.messagesflipper)).getDisplayedChild());
	}

	private void open() {
		launch();
		messages = page(2);
		list = (ListView) find(messages, R.id.listmessages);
	}

	private View row(final int i) {
		return list.getAdapter().getView(i, null, list);
	}

	/**
	 * Clicks a freshly built row i, with i as both position and id, then runs idle() so the thread
	 * is shown before the caller asserts.
	 */
	private void openThread(final int i) {
		list.performItemClick(row(i), i, i);
		idle();
	}

	/**
	 * Formats a server time in seconds as the page does, with PrettyTime; multiplying by 1000
	 * gives the milliseconds that Date takes.
	 */
	private static String when(final long seconds) {
		return new PrettyTime().format(new Date(seconds * 1000));
	}

	private View bubble(final int i) {
		// Child i of the thread layout is one bubble row, and its TextBubble view carries that
		// bubble's background.
		return ((LinearLayout) find(messages, R.id.llthread)).getChildAt(i).findViewById(R.id.TextBubble);
	}

	// Title, text and date of each bubble of the open thread
	private List<String> bubbles() {
		final LinearLayout thread = (LinearLayout) find(messages, R.id.llthread);
		final List<String> out = new ArrayList<String>();
		for (int i = 0; i < thread.getChildCount(); i++) {
			for (final int id : new int[] { R.id.TextViewTitle, R.id.TextViewMessage, R.id.TextViewDate })
				out.add(((TextView) thread.getChildAt(i).findViewById(id)).getText().toString());
		}
		return out;
	}
}
