/*
 * Shows the signed-in user's classified-ad message inbox in a three-page ViewFlipper: page 0 lists
 * threads, page 1 shows one thread as chat bubbles, and page 2 is the login prompt. onConfig takes
 * the user and csp from the ModClassifieds activity, then shows the login page or calls activate,
 * which clears the list and either opens a login dialog or signals getMessagesHandler. That
 * handler builds a GetMessages URL and starts fetchMessagesBackground, which posts the password,
 * parses the JSON "messages" array into ClassifiedMessage rows and fills MessagesAdapter. Tapping
 * a row draws its embedded thread JSON, and the reply and delete buttons post to the same service
 * and reload the list through activate. user and csp stay null until onConfig runs, so every
 * handler and button assumes it already has.
 */
package com.evvodor.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.ocpsoft.pretty.time.PrettyTime;
import com.pelvora.android.AppGlobals;
import com.pelvora.android.R;
import com.pelvora.android.utility.Animations;
import com.pelvora.android.utility.Classified;
import com.pelvora.android.utility.ClassifiedMessage;
import com.pelvora.android.utility.ClientHttpRequest;
import com.pelvora.android.utility.ImageLoader;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModClassifiedsMessagesFragment extends ClassifiedFragment {
	protected static final String TAG = "ModClassifiedsMessagesFragment";
	private static final int TAKE_PHOTO_CODE = 1;
	private static final int REGISTER_PHOTO_CODE = 2; 

	private View mainView;
	/**
	 * Forward slide animations (s_in, s_out) and backward ones (b_in, b_out), loaded in
	 * onCreateView and swapped onto the flipper before each page change.
	 */
	Animation s_in;
	Animation s_out;
	Animation b_in;
	Animation b_out;
	ViewFlipper flipper;
	/**
	 * Holds the device's ANDROID_ID, sent as the dv parameter of every GetMessages request.
	 */
	String dv = "";
	/**
	 * anum of the thread opened last; Reply and DeleteInbox send it to name that thread.
	 */
	int anum;
	boolean isLoggedIn = true;
	int uid = 0;
	String path = "";
	String url;
	String baseURL;
	User user = null;
	Csp csp;
	Button loginButton;
	ImageView backbutton = null;
	Button commandButton = null;
	long lastRead = 0;
	long currentRead = 0;
	Animations anim = null;
	private MessagesAdapter messages_adapter;
	/**
	 * Thread opened last; its fromid is sent as toid when replying or deleting.
	 */
	ClassifiedMessage msg;

	JSONObject config;
	String mid;
	String title;

	public static ModClassifiedsMessagesFragment newInstance() {
		ModClassifiedsMessagesFragment fragment = new ModClassifiedsMessagesFragment();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "onCreate() starting");
		anim = new Animations();
		// url is rebuilt by getMessagesHandler on each fetch, while baseURL stays fixed and is
		// used for the reply, delete and login posts.
		url = "http://api.example/service.php";
		baseURL = "http://api.example/service.php";
		// Reads the device identifier with getActivity(), which is non-null here because onCreate
		// runs after the fragment is attached.
		dv = Settings.System.getString(getActivity().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		Log.i("** ModClassifiedsMessages **", "onCreate, mid=" + mid);
		Log.i("** ModClassifiedsMessages **", "onCreate, baseURL=" + baseURL);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.modclassifiedsmessages, container,
				false);
		LinearLayout theList = (LinearLayout) mainView
				.findViewById(R.id.messagesmainpage);
		theList.setOrientation(LinearLayout.VERTICAL);

		flipper = (ViewFlipper) mainView.findViewById(R.id.messagesflipper);
		s_in = AnimationUtils.loadAnimation(getActivity(), R.anim.slidein);
		s_out = AnimationUtils.loadAnimation(getActivity(), R.anim.slideout);
		b_in = AnimationUtils.loadAnimation(getActivity(), R.anim.backin);
		b_out = AnimationUtils.loadAnimation(getActivity(), R.anim.backout);

		flipper.setInAnimation(s_in);
		flipper.setOutAnimation(s_out);
		backbutton = (ImageView) mainView.findViewById(R.id.backbutton);
		// The back arrow starts hidden because the list page has nothing to go back to.
		backbutton.setVisibility(View.INVISIBLE);

		loginButton = (Button) mainView.findViewById(R.id.msgloginbutton);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Not logged in opens a login dialog that reports to loginSuccessHandler or
				// failureHandler; logged in goes straight to a fetch.
				if (user.isLoggedIn() != true) {
					ClassifiedsLoginDialog dialog = new ClassifiedsLoginDialog(
							ModClassifiedsMessagesFragment.this.getActivity(),
							loginSuccessHandler, failureHandler, null, user,
							csp);

					dialog.setBaseURL(baseURL);
					dialog.show();
				} else {
					// getMessagesHandler only logs the what value, so 1 carries no meaning to it.
					Message.obtain(getMessagesHandler, 1, 0, 0).sendToTarget();
				}
			}
		});

		// The layout id is passed in, but the adapter inflates its row layout by itself in
		// getView.
		messages_adapter = new MessagesAdapter(getActivity(),
				R.layout.modclassifiedsmessages_row);
		ListView lv1 = (ListView) mainView.findViewById(R.id.listmessages);
		lv1.setAdapter(messages_adapter);
		lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Each row tap installs a new back listener that replaces the one set further down
				// in onCreateView; from then on any page but 0 goes back to the list and hides the
				// arrow.
				backbutton = (ImageView) mainView.findViewById(R.id.backbutton);
				backbutton.setVisibility(View.VISIBLE);

				backbutton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						System.out.println("CLICK back ");
						flipper.setInAnimation(b_in);
						flipper.setOutAnimation(b_out);
						switch (flipper.getDisplayedChild()) {
						case 0:
							// When on on the main screen do nothing
							break;
						case 1:
							// When on on the Classifieds Messages Thread
							// put us on the main screen.
							flipper.setDisplayedChild(0);
							backbutton.setVisibility(View.INVISIBLE);
							break;
						default:
							flipper.setDisplayedChild(0);
							backbutton.setVisibility(View.INVISIBLE);
							break;
						}
					}
				});

				flipper.setInAnimation(s_in);
				flipper.setOutAnimation(s_out);
				flipper.setDisplayedChild(1);

				// Kept in fields so the reply and delete buttons know which thread and sender to
				// address.
				msg = messages_adapter.getItem(position);
				anum = msg.getAnum();

				LinearLayout ll = (LinearLayout) mainView
						.findViewById(R.id.llthread);

				// Clears the bubbles of the thread shown before, so threads never pile up.
				ll.removeAllViews();

				// Both drawables are loaded once per tap; each bubble gets its own copy through
				// getConstantState().newDrawable(), because a Drawable instance keeps one set of
				// bounds and cannot serve several views.
				Drawable bubble_right = getResources().getDrawable(
						R.drawable.bubble_right);

				Drawable bubble_left = getResources().getDrawable(
						R.drawable.bubble_left);

				JSONObject msgJSON;
				try {
					// The thread is a JSON string with a "messages" array. A malformed entry stops
					// the loop there: bubbles already added stay, and the stack trace is printed.
					msgJSON = new JSONObject(msg.getMessagethread());
					JSONArray messages = msgJSON.getJSONArray("messages");

					for (int x = 0; x < messages.length(); x++) {
						JSONObject m2 = messages.getJSONObject(x);
						// A missing text shows "none"; a missing sender id is 0 and a missing time
						// is 0.
						String text = m2.optString("text", "none");
						int fromid = m2.optInt("id", 0);
						// Server time is in seconds
						long time = m2.optLong("time", 0) * 1000;
						LinearLayout baselayout = (LinearLayout) getActivity()
								.getLayoutInflater().inflate(
										R.layout.modclassifiedsmessages_thread,
										null);

						RelativeLayout rl = (RelativeLayout) baselayout
								.findViewById(R.id.TextBubble);
						ImageView leftSpacerView = (ImageView) baselayout
								.findViewById(R.id.leftspacer);

						TextView tv = (TextView) baselayout
								.findViewById(R.id.TextViewMessage);
						tv.setText(text);

						TextView tv1 = (TextView) baselayout
								.findViewById(R.id.TextViewDate);
						PrettyTime p = new PrettyTime();
						// PrettyTime formats the time relative to now; for example a server time
						// of 90 seconds becomes 90000 ms before formatting.
						tv1.setText(p.format(new Date(time)));

						TextView tv2 = (TextView) baselayout
								.findViewById(R.id.TextViewTitle);
						// Messages whose sender id equals the user's id get the left bubble and
						// "You Said", with the right spacer widened to 40 px; every other message
						// gets the right bubble, the thread's display name and a widened left
						// spacer, so the two sides are offset.
						if (fromid == user.getId()) {
							rl.setBackgroundDrawable(bubble_left.getConstantState().newDrawable());
							tv2.setText("You Said  ");
							ImageView spacer = (ImageView) baselayout
									.findViewById(R.id.rightspacer);
							spacer.setMinimumWidth(40);
						} else {
							rl.setBackgroundDrawable(bubble_right.getConstantState().newDrawable());
							tv2.setText(msg.getDisplayname());
							ImageView spacer = (ImageView) baselayout
									.findViewById(R.id.leftspacer);
							spacer.setMinimumWidth(40);
						}

						ll.addView(baselayout);

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

		TextView tv = (TextView) mainView.findViewById(R.id.pagetitle);
		tv.setText(this.title);

		commandButton = (Button) mainView.findViewById(R.id.command);
		commandButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "Post" does nothing. "Cancel" slides up whichever of the post and comment areas
				// is visible, hides the keyboard and sets the label back to "Post".
				String txt = (String) commandButton.getText();
				if (txt.equals("Post")) {
					// Nothing happens for Post
				} else if (txt.equals("Cancel")) {
					LinearLayout tv = (LinearLayout) mainView
							.findViewById(R.id.llpostarea);
					if (tv.getVisibility() == LinearLayout.VISIBLE) {
						anim.slideUp(tv, getActivity());
					}
					tv = (LinearLayout) mainView
							.findViewById(R.id.llcommentarea);
					if (tv.getVisibility() == LinearLayout.VISIBLE) {
						anim.slideUp(tv, getActivity());
					}

					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					// tv now points at the comment area; its window token is enough to hide the
					// keyboard for the whole window.
					imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);

					commandButton.setText("Post");
				}
			}
		});

		backbutton = (ImageView) mainView.findViewById(R.id.backbutton);

		// Back listener in use until the first row tap: the thread page goes to the list, the
		// login page goes to the thread page, and any other page goes to the list with the arrow
		// left visible.
		backbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (flipper.getDisplayedChild()) {
				case 1:
					flipper.setInAnimation(b_in);
					flipper.setOutAnimation(b_out);
					flipper.setDisplayedChild(0);
					backbutton.setVisibility(View.INVISIBLE);
					break;
				case 2:
					flipper.setInAnimation(b_in);
					flipper.setOutAnimation(b_out);
					flipper.setDisplayedChild(1);
					backbutton.setVisibility(View.VISIBLE);
					break;
				default:
					flipper.setInAnimation(b_in);
					flipper.setOutAnimation(b_out);
					flipper.setDisplayedChild(0);
					backbutton.setVisibility(View.VISIBLE);
					break;
				}
			}
		});
		Button sendreplyButton = (Button) mainView
				.findViewById(R.id.sendreply);
		sendreplyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("Reply", "Sending the reply baseURL=" + baseURL);

				EditText edittext = (EditText) mainView
						.findViewById(R.id.replyform);

				String newmsg = edittext.getText().toString();

				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
				// The reply takes its email from the application's current user, while the delete
				// button uses the user field set by onConfig.
				final AppGlobals appState = ((AppGlobals) getActivity()
						.getApplicationContext());
				// the post runs off the UI thread; a reply that was not sent stays in the form
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... unused) {
						try {
							ClientHttpRequest cr = new ClientHttpRequest(
									new URL(baseURL));
							cr.postCookies();
							String email = appState.getCurrentUser().getEmail();

							Log.i("reply", "newmsg=" + newmsg);

							// Posts cmd=Reply with the csp token, toid (the thread sender's
							// fromid), email, anum and the reply text, and reads the whole answer
							// into a string; any exception is printed and returns null.
							return FetchURL.convertStreamToString(cr.post(new Object[] { "cmd", "Reply",
									"csp", csp.getCsp(), "toid", msg.getFromid(),
									"email", email, "anum", anum, "msg", newmsg }));

						} catch (Exception e) {
							e.printStackTrace();
							return null;
						}
					}

					@Override
					protected void onPostExecute(String result) {
						Log.i("**ClassifiedsReply**", "result=" + result);
						// On null the text stays in the form for another try; otherwise the form
						// is cleared, the list page is shown and activate reloads the inbox so the
						// reply appears.
						if (result == null) {
							Toast.makeText(getActivity(), "The reply was not sent", Toast.LENGTH_LONG).show();
							return;
						}
						edittext.setText("");

						flipper.setInAnimation(b_in);
						flipper.setOutAnimation(b_out);
						flipper.setDisplayedChild(0);
						backbutton.setVisibility(View.INVISIBLE);
						activate();
					}
				}.execute();

			}
		});

		Button deletethreadButton = (Button) mainView
				.findViewById(R.id.deletethread);
		deletethreadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "deleteAll=");

				// the post runs off the UI thread; a thread that was not deleted stays open
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... unused) {
						try {
							ClientHttpRequest cr = new ClientHttpRequest(
									new URL(baseURL));
							cr.postCookies();
							String email = user.getEmail();
							// Same fields as a reply but without msg; the server decides from toid
							// and anum which thread to remove.
							return FetchURL.convertStreamToString(cr.post(new Object[] { "cmd",
									"DeleteInbox", "csp", csp.getCsp(), "email", email,
									"toid", msg.getFromid(), "anum", anum, }));

						} catch (Exception e) {
							e.printStackTrace();
							return null;
						}
					}

					@Override
					protected void onPostExecute(String result) {
						Log.i("**ClassifiedsReply**", "result=" + result);
						// On null the thread page stays open; otherwise it returns to the list and
						// reloads, so the deleted thread disappears.
						if (result == null) {
							Toast.makeText(getActivity(), "The thread was not deleted", Toast.LENGTH_LONG).show();
							return;
						}

						flipper.setInAnimation(b_in);
						flipper.setOutAnimation(b_out);
						flipper.setDisplayedChild(0);
						backbutton.setVisibility(View.INVISIBLE);
						activate();
					}
				}.execute();

			}
		});

		return mainView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onConfig() {
		Log.d(TAG, "onConfig  !!");
		// First get the user information
		user = ((ModClassifieds) getActivity()).getCurrentUser();
		csp = ((ModClassifieds) getActivity()).getCsp();

		if (!user.isLoggedIn()) {
			// Display the login prompt
			flipper.setDisplayedChild(2);
		} else {
			// Display the messages list and load it.
			flipper.setDisplayedChild(0);
			activate();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("** ModClassifiedsMessages **", "onResume, mid=" + mid);
		// Paired with stopSync in onPause so cookies are synced only while the fragment is in the
		// foreground.
		CookieSyncManager.getInstance().startSync();
	}

	/**
	 * Empties the list first, so stale rows vanish even if the fetch then fails. When logged out,
	 * the dialog is given getMessagesHandler as its success handler, so a login fetches at once
	 * without changing the page.
	 */
	public void activate() {
		Log.i("** ModClassifiedsMessages **", "activate, mid=" + mid);
		messages_adapter.reset();
		if (!user.isLoggedIn()) {
			Log.e(TAG, "onResume(), user NOT logged in");
			ClassifiedsLoginDialog dialog = new ClassifiedsLoginDialog(
					getActivity(), getMessagesHandler, null, null, user, csp);

			dialog.setBaseURL(baseURL);
			dialog.show();
		} else {
			Message.obtain(getMessagesHandler, 1, 0, 0).sendToTarget();
		}
	}

	/**
	 * Fragment has no onResume(Bundle) callback, so this overload runs only when called directly.
	 */
	public void onResume(Bundle savedInstanceState) {
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
	}

	/**
	 * A failed login from the login button returns to the login prompt page.
	 */
	protected Handler failureHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.e(TAG, "failureHandler=");
			flipper.setDisplayedChild(2);
		}
	};

	/**
	 * A successful login from the login button shows the list page and then starts a fetch.
	 */
	protected Handler loginSuccessHandler = new Handler() {
		public void handleMessage(Message msg) {
			Log.e(TAG, "failureHandler=");
			flipper.setDisplayedChild(0);
			Message.obtain(getMessagesHandler, 1, 0, 0).sendToTarget();
		}
	};

	/**
	 * Only the email is URL-encoded (for example "a b@x" becomes "a%20b%40x"); csp, master and dv
	 * are appended as they are.
	 */
	protected Handler getMessagesHandler = new Handler() {
		public void handleMessage(Message msg) {
			Log.d(TAG, "getMessagesHandler start with msg.what=" + msg.what);
			// the password is posted, not put in the address
			url = baseURL + "?cmd=GetMessages&email=" + Uri.encode(user.getEmail())
					+ "&csp="
					+ user.getCsp() + "&master=" + csp.getMaster() + "&dv="
					+ dv;
			// A fresh task is made each time because an AsyncTask instance can be executed only
			// once.
			new fetchMessagesBackground().execute(url);
		}
	};

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		Log.i(TAG, "setUserVisibleHint, isVisibleToUser=" + isVisibleToUser);
		Log.i(TAG, "setUserVisibleHint, this.isVisible()=" + this.isVisible());
		if (this.isVisible()) {
			if (isVisibleToUser) {
				// See if User has logged in since the login screen was shown
				if ((flipper.getDisplayedChild() == 2) && user.isLoggedIn()) {
					Log.d(TAG,
							"WooHoo!  You were logged in to fetching messages");
					flipper.setDisplayedChild(0);
					Message.obtain(getMessagesHandler, 1, 0, 0).sendToTarget();
				}
			} else {
				// Currently not visible so do nothing
				Log.d(TAG, "Not visible anymore  .");
			}
		}
	}

	/**
	 * Holds the inbox rows. Its items are replaced only through reset and addItem, both of which
	 * notify the ListView.
	 */
	private class MessagesAdapter extends BaseAdapter {
		ArrayList<ClassifiedMessage> items = new ArrayList<ClassifiedMessage>();
		ClassifiedMessage msg = null;
		private LayoutInflater inflater = null;
		private Activity activity;

		public ImageLoader imageLoader;

		public MessagesAdapter(Context context, int textViewResourceId) {
			activity = (Activity) context;
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			imageLoader = new ImageLoader(
					activity.getApplicationContext());
		}

		public void reset() {
			// Swaps in a new list rather than clearing it, so the adapter never shares the old
			// list object.
			items = new ArrayList<ClassifiedMessage>();
			notifyDataSetChanged();
		}

		/**
		 * Notifies once per item, so loading n messages redraws the list n times.
		 */
		public void addItem(
				ClassifiedMessage item) {
			items.add(item);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;

			ViewHolder holder;
			// A recycled row already carries its ViewHolder as its tag, so views are looked up
			// only when a row is first inflated.
			if (convertView == null) {
				// Create a new view holder and inflate the view
				vi = inflater.inflate(R.layout.modclassifiedsmessages_row, null);
				holder = new ViewHolder();
				holder.displayname = (TextView) vi
						.findViewById(R.id.displayname);
				holder.linertext = (TextView) vi.findViewById(R.id.linertext);
				holder.teasertext = (TextView) vi.findViewById(R.id.teaser);
				holder.bullet = (ImageView) vi.findViewById(R.id.bullet);
				holder.image = (ImageView) vi.findViewById(R.id.icon);
				holder.avatar = (ImageView) vi.findViewById(R.id.avatar);

				vi.setTag(holder);

			} else {
				// Get the holder
				holder = (ViewHolder) vi.getTag();
			}
			msg = items.get(position);

			holder.linertext.setText(msg.getLiner());
			holder.teasertext.setText(msg.getTeaser());
			
			holder.image.setTag(msg.getThumbsource());
			// Thumbnail sources of three characters or fewer count as absent and show the noimage
			// drawable; a null source would throw here.
			if (msg.getThumbsource().length() > 3) {
				holder.image.setTag(msg.getThumbsource());
				imageLoader.DisplayImage(msg.getThumbsource(), activity,
						holder.image);
			} else {
				holder.image.setImageResource(R.drawable.noimage);
			}

			holder.displayname.setText(msg.getDisplayname() + ":");
			holder.avatar.setImageResource(R.drawable.avatar);
			
			// Only the exact status "unread" shows the bullet. INVISIBLE keeps its space, so rows
			// stay aligned.
			if (msg.getStatus().equals("unread")) {
				holder.bullet.setVisibility(View.VISIBLE);
			} else {
				holder.bullet.setVisibility(View.INVISIBLE);
			}

			return vi;
		}

		@Override
		public ClassifiedMessage getItem(
				int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they change whenever the list is rebuilt.
			return position;
		}

		/**
		 * Caches one row's child views so getView avoids repeated findViewById calls.
		 */
		public class ViewHolder {

			// Row Declarations
			public TextView displayname;
			public TextView linertext;
			public TextView teasertext;
			public ImageView bullet;
			public ImageView image;
			public ImageView avatar; 
		}
	}

	/**
	 * Fetches the inbox off the UI thread and rebuilds the adapter on the UI thread once done.
	 */
	private class fetchMessagesBackground extends AsyncTask<String, Void, Void> {
		String result;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(String... urls) {
			// The password goes as a posted form field to the URL built by getMessagesHandler;
			// result holds the raw answer for onPostExecute.
			result = FetchURL.post(urls[0], "password", user.getPassword());
			Log.i("**  fetchMessagesBackground**", "URL = " + baseURL);
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Void unused) {
			JSONObject appJSON;
			try {
				// Bad JSON is printed and leaves the list as it was, or partly filled if an entry
				// fails midway.
				appJSON = new JSONObject(result);

				Log.i("**  fetchMessagesBackground**", result);

				JSONArray messages = appJSON.getJSONArray("messages");
				messages_adapter.reset(); // the answer is the whole list
				ClassifiedMessage msg;
				for (int x = 0; x < messages.length(); x++) {
					JSONObject m2 = messages.getJSONObject(x);
					// Create a message object
					msg = new ClassifiedMessage();
					// Missing numbers default to 0, and optString without a default gives an empty
					// string for missing fields.
					msg.setAnum(m2.optInt("anum", 0));
					msg.setFromid(m2.optInt("fromid", 0));
					msg.setAvatar(m2.optString("avatar", ""));
					msg.setDisplayname(m2.optString("displayname", ""));
					msg.setId(m2.optInt("id", 0));
					msg.setThumbpic(m2.optInt("thumbpic", 0));
					msg.setLiner(m2.optString("liner"));
					msg.setTeaser(m2.optString("teaser"));
					msg.setStatus(m2.optString("status"));
					msg.setUserid(m2.optString("userid"));
					msg.setUsername(m2.optString("username"));

					// The thread is kept as raw JSON text and parsed only when its row is tapped.
					msg.setMessagethread(m2.optString("messagethread"));

					messages_adapter.addItem(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	public void showAd(View target) {
		// The ad button's tag must hold a Classified, whose HTML is loaded into the ad WebView
		// with a base URL so that relative links in it resolve.
		WebView wv = (WebView) mainView.findViewById(R.id.adwebview);
		Button bv = (Button) mainView.findViewById(R.id.adbutton);
		wv.loadDataWithBaseURL("http://site.example",
				((Classified) bv.getTag())
						.getHtml(), "text/html", "utf-8", "");

	}

	public void setConfig(JSONObject config) {
		// Only stored; nothing else in this class reads config.
		this.config = config;
		Log.e(TAG, "setConfig ");

	}

	public void setTitle(String title) {
		// Applied to the page title in onCreateView, so it must be set before the view is created.
		this.title = title;
	}

	public void setMid(String mid) {
		// mid is only written to the log.
		this.mid = mid;
	}
}
