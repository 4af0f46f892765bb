/*
 * Location tab: a WebView showing the server's location page, whose "uba:" links select a new
 * board. The web client hands such URLs to a Handler, which reads their csp query parameter and
 * asks the host ModClassifieds to fetch that board. Other links load in the same WebView. The page
 * reloads on each resume. Cookie syncing starts on resume and stops on pause. onConfig copies the
 * activity's current user and board into fields.
 */
package com.evvodor.android;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.pelvora.android.R;
import com.pelvora.android.utility.Animations;
import com.pelvora.android.utility.ClassifiedMessage;

import org.json.JSONObject;

public class ModClassifiedsLocationFragment extends ClassifiedFragment {
	protected static final String TAG = "ModClassifiedsLocationFragment";
	String title;
	String mid;
	String dv = "";
	boolean isLoggedIn = true;
	int uid = 0;
	String path = "";
	String baseURL, url;

	User user = null;
	ImageView backbutton = null;
	Button commandButton = null;

	long lastRead = 0;
	long currentRead = 0;

	Animation s_in, s_out, b_in, b_out = null;
	ViewFlipper flipper;

	ClassifiedMessage msg;
	WebView wv = null;

	Csp csp;
	int anum;

	private View mainView;

	Animations anim = null;

	// Handles "uba:" links from the location page by switching the board
	protected Handler setLocationHandler = new Handler() {

		@Override
		public void handleMessage(final Message msg) {
			Log.e(TAG, "setLocationHandler url sent in message was = "
					+ msg.obj);

			final Uri theuri = Uri.parse((String) msg.obj);

			final int cs = Integer.parseInt(theuri.getQueryParameter("csp"));

			// The host activity must be a ModClassifieds; fetchCSP switches the pager to Browse
			// and reloads every page.
			final ModClassifieds mc = (ModClassifieds) getActivity();
			mc.fetchCSP(cs);

		}

	};

	public static ModClassifiedsLocationFragment newInstance() {

		final ModClassifiedsLocationFragment fragment = new ModClassifiedsLocationFragment();

		return fragment;

	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		Log.i(TAG, "ModClassifiedsLocationFragment onAttach() starting");

	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.modclassifieds_location,
				container, false);

		Log.i(TAG,
				"ModClassifiedsLocationFragment onCreateView() starting");

		anim = new Animations();

		url = "http://board.example/classifieds/uba.php";
		baseURL = "http://board.example/classifieds/uba.php";
		dv = Settings.System.getString(getActivity().getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// The WebView is rebuilt with each new view, so its settings and client are applied again
		// here.
		wv = (WebView) mainView.findViewById(R.id.locwebview);

		wv.clearView();

		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setBuiltInZoomControls(true);

		// Without this client, links would leave the WebView and "uba:" links would not be caught.
		wv.setWebViewClient(new myWebViewClient2());

		wv.loadUrl("http://board.example/classifieds/craigsplus.php");

		return mainView;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "ModClassifiedsLocationFragment onCreate() starting");

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "ModClassifiedsLocationFragment onResume, mid=" + mid);

		// wv is null until onCreateView has run.
		if (wv != null) {

			wv.loadUrl("http://board.example/classifieds/craigsplus.php");
		}
		// CookieSyncManager.getInstance requires createInstance to have been called earlier in the
		// process.
		CookieSyncManager.getInstance().startSync();
	}

	public void onResume(final Bundle savedInstanceState) {
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
	}

	JSONObject config = null;

	public void setConfig(final JSONObject config) {

		this.config = config;

		Log.e(TAG, "setConfig ");

	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public void setMid(final String mid) {
		this.mid = mid;
	}

	/**
	 * Called by the activity after a board loads. The fragment must be attached, because
	 * getActivity supplies the user and board.
	 */
	@Override
	public void onConfig() {
		Log.i(TAG,
				"ModClassifiedsLocationFragment onConfig() starting");

		user = ((ModClassifieds) getActivity()).getCurrentUser();
		csp = ((ModClassifieds) getActivity()).getCsp();

	}

	class myWebViewClient2 extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// Returns true in every case, so the WebView never follows a link by itself. Plain
			// links are loaded explicitly, and "uba:" URLs are never loaded.
			if (url.startsWith("uba:")) {

				Log.d("myWebViewClient2", "uba detected " + url);

				// The URL goes in obj with what=1; the handler reads only obj.
				final Message message = setLocationHandler
						.obtainMessage(1, url);
				setLocationHandler.sendMessage(message);

			} else {
				view.loadUrl(url);
			}

			return true;

		}
	}

}
