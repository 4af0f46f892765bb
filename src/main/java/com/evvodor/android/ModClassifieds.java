/*
 * Activity that hosts four tab pages (Browse, My Ads, Messages, Location) for a classifieds board
 * chosen by a number, csp. onCreate reads the module id from the intent and the last saved csp
 * (default 2007) from the preferences file "MOD"+mid. It can also restore a user from a JSON
 * string in the saved bundle. Every onStart and every fetchCSP call runs a background task that
 * requests the board's JSON, parses it into the shared Csp object and saves csp. The task then
 * loads the user for the board's master and calls onConfig on each live page, which reads back
 * getCurrentUser and getCsp.
 */
package com.evvodor.android;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evvodor.android.viewpagerindicator.PageIndicator;
import com.evvodor.android.viewpagerindicator.TabPageIndicator;
import com.pelvora.android.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class ModClassifieds extends FragmentActivity {
	protected static final String TAG = "ModClassifieds";
	/**
	 * The pager takes its titles and page count from the adapter's own four-entry CONTENT, not
	 * from this array.
	 */
	static final String[] CONTENT = new String[] { "Browse", "My Ads", "Post",
			"Messages", "Location" };
	ClassifiedsTabsAdapter mAdapter;
	ViewPager mPager;
	PageIndicator mIndicator;
	protected static final int FLIP_BROWSE = 0;
	protected static final int FLIP_MESSAGES = 1;
	protected static final int FLIP_MYADS = 2;
	protected static final int FLIP_LOCATION = 3;

	String dv = "";
	boolean isLoggedIn = true;
	int uid = 0;
	String path = "";

	String url, baseURL;

	SharedPreferences settings;
	/**
	 * Module id from the "mid" extra, 0 when absent; it names the preferences file, so id 5 uses
	 * "MOD5".
	 */
	int mid = 0;
	long lastRead = 0;

	ModClassifiedsBrowseFragment browseFragment;
	/**
	 * Board number last requested. It is written to preferences only after that board parses.
	 */
	int csp;
	List<Csp> cspList;
	/**
	 * Board being shown. Only a successful parse replaces it, and onPostExecute compares it by
	 * identity to detect this.
	 */
	Csp cspObject;


	User user;

	private ProgressDialog _loadingScreen;

	/**
	 * Values for msg.arg1 sent to loadingScreenHandler. Any arg1 other than CLEARWAIT shows the
	 * dialog.
	 */
	protected static final int PLEASEWAIT = 1;
	protected static final int CLEARWAIT = 0;

	protected Handler loadingScreenHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "In loadingScreenHandler");
			// Messages that arrive before onCreate has built the dialog are ignored.
			if (_loadingScreen != null) {
				if (msg.arg1 == CLEARWAIT) {
					_loadingScreen.dismiss();

				} else {
					_loadingScreen.show();
				}
			}

		}

	};


	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String mmid = getIntent().getStringExtra("mid");
		if (mmid != null) {
			// A non-numeric extra makes parseInt throw here.
			mid = Integer.parseInt(mmid);
		}

		user = new User();

		setContentView(R.layout.simple_tabs);

		mAdapter = new ClassifiedsTabsAdapter(getSupportFragmentManager());

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		// A limit of 5 covers all four pages, so once created they stay in the adapter's map and
		// receive onConfig.
		mPager.setOffscreenPageLimit(5);

		mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);

		Log.i("** ModClassifieds ** ", "onCreate, mid=" + mid);
		final ContentResolver cr = getContentResolver();
		// This local shadows the settings field, which stays null until onPostExecute opens the
		// same file.
		final SharedPreferences settings = getSharedPreferences("MOD" + mid, MODE_PRIVATE);
		Log.i("** ModClassifieds ** ", "NOTE getSharedPreferences=" + "MOD"
				+ mid);

		dv = Settings.System.getString(cr, Settings.Secure.ANDROID_ID);

		url = "http://board.example/classifieds/uba.php";
		baseURL = "http://board.example/classifieds/uba.php";
		
		lastRead = settings.getLong("lastRead", 0);
		// Without a saved board, the first fetch asks for board 2007.
		csp = settings.getInt("csp", 2007);
		Log.i(TAG, "NOTE THIS saved csp = " + csp);

		cspObject = new Csp();

		// The restored fields are copied into the User already built above. A parse failure is
		// printed and leaves that fresh User as it was.
		if (savedInstanceState != null) {
			final String olduser = savedInstanceState.getString("user");
			if (olduser != null) {
				final ObjectMapper mapper = new ObjectMapper(); // can reuse, share globally
				Log.d(TAG, "user: 555 loading old user -->"
						+ olduser);

				try {
					final User tempuser = mapper.readValue(olduser, User.class);
					user.setCsp(tempuser.getCsp());
					user.setMaster(tempuser.getMaster());
					user.setEmail(tempuser.getEmail());
					user.setId(tempuser.getId());
					user.setLoggedIn(tempuser.isLoggedIn());
					user.setPassword(tempuser.getPassword());
					user.setUsername(tempuser.getUsername());

				} catch (final JsonParseException e) {
					e.printStackTrace();
				} catch (final JsonMappingException e) {
					e.printStackTrace();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			} else {
				Log.d(TAG, "user: "
						+ " NOT loading old user --> (the Bundle user was null)");
			}

			if (savedInstanceState != null) {
				// mainflipper is only logged; the pager position is not changed from it.
				final int saveFlip = savedInstanceState.getInt("mainflipper", -1);
				if (saveFlip > -1) {
					Log.e("** ModClassifieds **",
							"HOORAY, flipping cause of saved state");
				} else {
					Log.e("** ModClassifieds **",
							"Got a Bundle, but no mainflipper in it");
				}
			}
		}

		_loadingScreen = new ProgressDialog(this);
		_loadingScreen.setCancelable(false);
		_loadingScreen.setMessage("Please Wait...");

	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i("** ModClassifieds **", "onStart, mid=" + mid);

		// The board is refetched on each start, so returning to the activity reloads the current
		// csp.
		new loadCSPInBackground().execute(csp);

	}

	public User getCurrentUser() {
		return user;
	}

	public Csp getCsp() {
		return cspObject;
	}

	public void callMenu(final View target) {
		this.openOptionsMenu();
	}

	/**
	 * csp is set before the request. If the fetch fails, csp holds the new number while cspObject
	 * keeps the old board. Example: showing 2007, fetchCSP(3) fails, the toast says board 3, and
	 * preferences keep 2007. The pager jumps to Browse first.
	 */
	public void fetchCSP(final int newcsp) {
		csp = newcsp;
		mPager.setCurrentItem(0);

		new loadCSPInBackground().execute(csp);
	}

	private class loadCSPInBackground extends
			AsyncTask<Integer, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(final Integer... c) {

			final int newcsp = c[0];

			Log.e(TAG + "(fetchCSP)", "setCspFromUrl newcsp sent in  = "
					+ newcsp);

			// For csp 2007 this requests baseURL + "?cmd=fetchCSP&csp=2007".
			final String furl = baseURL + "?cmd=fetchCSP&csp=" + newcsp;

			// get returns "" when the request fails; if the result does not parse, onPostExecute
			// keeps the old board.
			final String result = FetchURL.get(furl);

			Log.e(TAG, "fetchCSP furl=" + furl);

			return result;

		}

		protected void onProgressUpdate(final Integer... progress) {

		}

		@Override
		protected void onPostExecute(final String result) {
			// Keeps the board from before parsing; the identity check below shows whether
			// readValue produced a new one.
			final Csp shown = cspObject;

			try {
				final ObjectMapper mapper = new ObjectMapper();

				Log.d(TAG, "fetchCSP result=" + result);

				cspObject = mapper.readValue(result, Csp.class);
				
				// Opened here because onCreate used a local variable and left the field null.
				if (settings == null) {
					settings = getSharedPreferences("MOD" + mid, MODE_PRIVATE);
				}

				Log.d(TAG, "fetchCSP result=" + result);

				Log.d(TAG, "fetchCSP SharedPreferences=" + "MOD"
						+ mid + " newcsp=" + csp);
				SharedPreferences.Editor editor = settings.edit();
				// Saving only after a successful parse means the next onCreate starts from the
				// last board that actually loaded.
				editor.putInt("csp", csp); // value to store
				editor.commit();
			} catch (final JsonParseException e) {
				e.printStackTrace();
			} catch (final JsonMappingException e) {
				e.printStackTrace();
			} catch (final IOException e) {
				e.printStackTrace();
			}

			
			Log.i(TAG + "(fetchCSP)", "after fetch, csp =" + cspObject);
			if (cspObject == shown) {
				// the board did not load: pages that have a board keep it
				Toast.makeText(ModClassifieds.this, "Could not load board " + csp, Toast.LENGTH_LONG).show();
				// When the kept board reports csp 0, the code goes on and pushes it to the pages
				// and reloads the user anyway.
				if (shown.getCsp() != 0)
					return;
			}

		

			// getFragment returns null for a page that the pager has not created or has destroyed.
			final ModClassifiedsBrowseFragment fragment = (ModClassifiedsBrowseFragment) mAdapter
					.getFragment(0);
			if (fragment != null) {
				fragment.setCsp(cspObject);

			} else {
				Log.e(TAG + "(fetchCSP)",
						"REAL ERROR:  browse fragment is gone when setting csp");
			}

			// Runs before the onConfig calls so that pages reading getCurrentUser see the user for
			// this board's master.
			user.Load(getApplication(), cspObject.getMaster());

			// pages may not be instantiated yet
			ModClassifiedsBrowseFragment f = (ModClassifiedsBrowseFragment)mAdapter.getFragment(0);
			if (f != null) {
				f.onConfig();
			}
		
			
			// These positions must match getItem (1 My Ads, 2 Messages, 3 Location), or these
			// casts fail.
			ModClassifiedsLocationFragment f2 = (ModClassifiedsLocationFragment)mAdapter.getFragment(3);
			if (f2 != null) {
				f2.onConfig();
			}
			
			ModClassifiedsMyAdsFragment f3 = (ModClassifiedsMyAdsFragment)mAdapter.getFragment(1);
			if (f3 != null) {
				f3.onConfig();
			}
			
			ModClassifiedsMessagesFragment f4 = (ModClassifiedsMessagesFragment)mAdapter.getFragment(2);
			if (f4 != null) {
				f4.onConfig();
			}

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("** ModClassifieds **", "onResume, mid=" + mid);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.i("** ModClassifieds **", "onRestart, mid=" + mid);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i("** ModClassifieds **", "onPause, mid=" + mid);
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		Log.e("** ModClassifieds **", "onSaveInstanceState");

	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Request code 99 reaches the My Ads page at position 1, which must be in the adapter map
		// at that point.
		Log.e(TAG, "In activity result requestCode=" + requestCode);

		super.onActivityResult(requestCode, resultCode, data);
		// the PayPal checkout of the My Ads page
		if (requestCode == 99) {
			((ModClassifiedsMyAdsFragment) mAdapter.getFragment(1))
					.onPaypalResult(requestCode, resultCode, data);
		}

	}

	class ClassifiedsTabsAdapter extends TestFragmentAdapter {

		final String[] CONTENT = new String[] { "Browse", "My Ads", "Messages",
				"Location" };

		/**
		 * Maps each position to its live fragment. getItem and instantiateItem fill it, and
		 * destroyItem removes entries, so getFragment never returns a destroyed page.
		 */
		private Map<Integer, Fragment> mPageReferenceMap = new HashMap<Integer, Fragment>();


		public ClassifiedsTabsAdapter(final FragmentManager fm) {
			super(fm);
		}

		/**
		 * Positions 0 to 3 get their fixed pages. Any other position falls back to a TestFragment
		 * titled by position modulo 4.
		 */
		@Override
		public Fragment getItem(final int position) {
			Fragment frag = null;
			if (position == 0) {
				frag = ModClassifiedsBrowseFragment.newInstance();
			}
			if (position == 1) {
				frag = ModClassifiedsMyAdsFragment.newInstance();
			}
			if (position == 2) {
				frag = ModClassifiedsMessagesFragment.newInstance();
			}
			if (position == 3) {
				frag = ModClassifiedsLocationFragment.newInstance();
			}

			if (frag == null) {
				frag = TestFragment
						.newInstance(CONTENT[position % CONTENT.length]);
			}

			mPageReferenceMap.put(position, frag);
			return frag;
		}

		// pages restored after a recreate come back here, not through getItem
		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			// After a recreate, super returns the fragment the FragmentManager already holds, so
			// the map points at the page that is actually shown.
			final Object frag = super.instantiateItem(container, position);
			mPageReferenceMap.put(position, (Fragment) frag);
			return frag;
		}

		@Override
		public void destroyItem(final ViewGroup container, final int position, final Object object) {
			super.destroyItem(container, position, object);
			mPageReferenceMap.remove(position);
		}

		public Fragment getFragment(final int key) {
			return mPageReferenceMap.get(key);
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}

		@Override
		public CharSequence getPageTitle(final int position) {
			// Titles are shown upper-cased, so "My Ads" becomes "MY ADS".
			return CONTENT[position % CONTENT.length].toUpperCase();
		}
	}

}
