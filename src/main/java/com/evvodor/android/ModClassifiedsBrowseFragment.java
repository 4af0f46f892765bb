/*
 * Browses classified ads in a ViewFlipper of four pages: 0 a category tree, 1 a two-section ad
 * list, 2 one ad in a WebView and 3 a reply form. onConfig, called by the host activity once the
 * view exists, takes the user and board (csp) and loads the category tree as JSON into
 * CategoryAdapter. Clicking a category without children, or any row's read-ads area, sends a
 * message to showAds. showAds starts two AsyncTasks in parallel: one reads a JSON ad list into
 * evvodor_adapter, and one parses an RSS feed with RSSHandler into craigslist_adapter.
 * SeparatedListAdapter stacks both sections, each with its own header row, in one ListView. The
 * back, reply and done buttons step between pages, and location updates run from resume to pause
 * so browse requests can carry coordinates.
 */
package com.evvodor.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

import com.pelvora.android.R;
import com.pelvora.android.datamodel.Category;
import com.pelvora.android.utility.Animations;
import com.pelvora.android.utility.Classified;
import com.pelvora.android.utility.ClientHttpRequest;
import com.pelvora.android.utility.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ModClassifiedsBrowseFragment extends ClassifiedFragment {

	protected static final String TAG = "ModClassifiedsBrowseFragment";


	private static final int TAKE_PHOTO_CODE = 1;
	private static final int REGISTER_PHOTO_CODE = 2;
	/**
	 * Filled from the host activity in onConfig; the reply button and the reply post both read it,
	 * so onConfig must have run before either is used.
	 */
	User user = null;
	String dv = "";
	boolean isLoggedIn = true;
	int uid = 0;

	private View mainView;
	private ClassifiedsAdapter craigslist_adapter;
	private ClassifiedsAdapter evvodor_adapter;
	private CategoryAdapter category_adapter;

	private SeparatedListAdapter sl_adapter;
	String path = "";
	TextView titleBarText;
	ViewFlipper flipper;

	/**
	 * The ad opened on page 2, set by the ad list click; the reply post sends its anum.
	 */
	Classified currentClassified = null;

	/**
	 * Both are set in onCreate: url is the base of the category request in onConfig, and baseURL
	 * is where replies are posted and is handed to the login dialog.
	 */
	String url;
	String baseURL;

	Animation s_in;
	Animation s_out;
	Animation b_in;
	Animation b_out;
	ImageView backbutton = null;
	Button commandButton = null;
	long lastRead = 0;
	long currentRead = 0;
	/**
	 * Board settings from the host, set through onConfig or setCsp; its ids, base feed URL and
	 * name go into the request URLs and the first section's title.
	 */
	Csp csp;
	JSONObject config;
	Animations anim = null;
	/**
	 * Started in onCreate and onResume, stopped in onPause; showAds reads its coordinate when
	 * building the browse URL.
	 */
	MyLocation myLocation = new MyLocation();
	EditText searchText;

	/**
	 * Set by clicks on category rows; showAds and the search read its path, master and "clcat"
	 * command to build URLs, so a category has to be chosen before searching.
	 */
	Category currentCategory;
	

	/**
	 * Set by setTitle, possibly before the view exists; shown on page 0 and restored whenever a
	 * back action returns there.
	 */
	String defaultTitleBarText;

	public static ModClassifiedsBrowseFragment newInstance() {
		ModClassifiedsBrowseFragment fragment = new ModClassifiedsBrowseFragment();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		Log.d("ModClassifiedsBrowseFragment","onAttach!!");
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);  
		url="http://classifieds.example/ads/uba.php";
		baseURL="http://classifieds.example/ads/uba.php";
		// Updates start here and again in onResume, and stop in onPause.
		myLocation.startLocationUpdates(getActivity(),locationResult);

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.modclassifiedsbrowse, container, false);
		titleBarText = (TextView) mainView.findViewById(R.id.pagetitle);
		flipper = (ViewFlipper)  mainView.findViewById(R.id.flipper);
		s_in=AnimationUtils.loadAnimation(getActivity(), R.anim.slidein);
		s_out=AnimationUtils.loadAnimation(getActivity(), R.anim.slideout);
		b_in=AnimationUtils.loadAnimation(getActivity(), R.anim.backin);
		b_out=AnimationUtils.loadAnimation(getActivity(), R.anim.backout);
		flipper.setInAnimation(s_in);
		flipper.setOutAnimation(s_out);      

		// Page 0, the category tree, is shown first; the slide animations set above are for moving
		// forward, and back actions swap in the back animations.
		flipper.setDisplayedChild(0);

		LinearLayout llpage = (LinearLayout)  mainView.findViewById(R.id.mainpage);
		llpage.setOrientation(LinearLayout.VERTICAL);

		ListView lv;

		lv = (ListView)  mainView.findViewById(R.id.clbrowselist);
		category_adapter = new CategoryAdapter(getActivity(),R.layout.modclassifieds_categoryrow);
		lv.setAdapter(category_adapter);
		// Allows rows to be clicked instead of just the text 
		lv.setItemsCanFocus(false);
		// A click toggles the row's expansion; expand reports whether the category has children,
		// and only a row without children goes on to load ads through showAds.
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				currentCategory = category_adapter.getItem(position);
				if (currentCategory != null) {
					Category c = category_adapter.getItem(position);
					if (c != null) {
						// isExpanded is flipped before expand because expand reads it as the new
						// state: true shows the next level, false hides what lies below.
						c.isExpanded=!c.isExpanded;
						boolean hasChildren=category_adapter.expand(c);
						// setVisible rebuilds the displayed rows from the updated isVisible flags;
						// without it the list would keep showing its old rows.
						category_adapter.setVisible();
						// has children - only expand or collapse them
						if (hasChildren)
							return;

					}
				}
				// The page change and both fetches start from showAds.handleMessage, not from this
				// listener.
				Message.obtain(showAds, 0, 0, 0).sendToTarget();
			}
		});


		// Each section has its own header and row layout; the title passed here is later replaced
		// by the board name in setCsp and onConfig.
		craigslist_adapter = new ClassifiedsAdapter(getActivity(),R.layout.modclassifieds_craigslist_header,R.layout.modclassifieds_craigslistrow,"Craigslist");
		evvodor_adapter = new ClassifiedsAdapter(getActivity(),R.layout.modclassifieds_evvodor_header, R.layout.modclassifieds_classifiedrow,"EvvoDor");
		sl_adapter = new SeparatedListAdapter(getActivity());
		// The map keeps insertion order, so the evvodor_adapter section is listed above the
		// craigslist_adapter section.
		sl_adapter.addSection("EvvoDor", evvodor_adapter);
		sl_adapter.addSection("Craigslist", craigslist_adapter);

		// List of the ads from both sections
		lv = (ListView)  mainView.findViewById(R.id.listclassifieds);
		lv.setCacheColorHint(Color.WHITE);

		LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View myHeaderView = vi.inflate(R.layout.modclassifieds_searchbox, null);
		Button searchButton = (Button)  myHeaderView.findViewById(R.id.gosearch);
		searchText = (EditText)  myHeaderView.findViewById(R.id.searchText);
		searchButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String st = null;
				try {
					// The query is URL-encoded as UTF-8 before it goes into both request URLs; if
					// that encoding is unavailable the raw trimmed text is used.
					st = URLEncoder.encode(searchText.getText().toString().trim(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					st=searchText.getText().toString().trim();
				}
				Log.d(TAG,"search clicked "+st);
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
				// The feed search URL uses the chosen category's "clcat" command and asks for RSS
				// output.
				String url = csp.getClBaseUrl()+"/search/"+currentCategory.getCmd("clcat")+"?query="+st+"&srchType=A&format=rss";
				Log.e(TAG,"The cl url, line 271,  is :"+url); 
				// The length test runs on the encoded text: "a" (length 1) starts nothing, while a
				// single "é" becomes "%C3%A9" (length 6) and is searched.
				if (st.length() >1) {
					// Both sections are emptied before the two fetches start, so old and new
					// results never mix.
					evvodor_adapter.reset();
					craigslist_adapter.reset();

					new fetchCraigsListInBackground().execute(url);

					// The local url is reused for the board's own search, limited to the current
					// board, master and category path.
					url = "http://classifieds.example/ads/uba.php?cmd=search&csp="+csp.getCsp()+"&query="+st+"&master="+csp.getMaster()+"&path="+currentCategory.getPath();
					Log.d(TAG,"search url = "+url);
					new fetchEvvoDorAdsBackground().execute(url);
				}
			}
		});

		// The search box becomes list position 0; it is added before setAdapter, which older
		// platform versions require.
		lv.addHeaderView(myHeaderView);

		// Assign adapter to ListView
		lv.setAdapter(sl_adapter);

		// ListView Item Click Listener
		lv.setOnItemClickListener(new OnItemClickListener() {
			// Opening an ad flips to page 2 and shows it in the adwebview, with JavaScript and
			// zoom on and myWebViewClient2 handling its links.
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i(TAG,"Clicked on position "+position);
				WebView wv=(WebView) mainView.findViewById(R.id.adwebview);
				wv.clearView();
				wv.getSettings().setJavaScriptEnabled(true);
				wv.getSettings().setBuiltInZoomControls(true);
				wv.setWebViewClient(new myWebViewClient2());
				backbutton = (ImageView)  mainView.findViewById(R.id.backbutton);
				backbutton.setVisibility(View.VISIBLE);
				// This listener replaces the back listener set further down each time an ad is
				// opened: from page 1 it returns to the categories, from pages 2 and 3 it returns
				// to the list and hides the ad commands, and on page 0 it does nothing.
				backbutton.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {

						System.out.println("CLICK back ");
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
						flipper.setInAnimation(b_in);
						flipper.setOutAnimation(b_out);
						switch (flipper.getDisplayedChild()) {
						case 0:				              
							break;
						case 1:
							flipper.setDisplayedChild(0);
							backbutton.setVisibility(View.INVISIBLE);
							titleBarText.setText(defaultTitleBarText);
							break;
						default:
							flipper.setDisplayedChild(1);
							backbutton.setVisibility(View.VISIBLE);	
							mainView.findViewById(R.id.adcommands).setVisibility(View.GONE);
							break;
						}
					}
				});

				flipper.setInAnimation(s_in);
				flipper.setOutAnimation(s_out);
				flipper.setDisplayedChild(2);

				// the list header takes the first position
				currentClassified=(Classified) sl_adapter.getItem(position-1);
				backbutton.setVisibility(View.VISIBLE);


				// no site link - show the ad's own html
				String sitelink=currentClassified.getSitelink();
				// A null sitelink counts as empty, and links shorter than two characters count as
				// absent. JSON ads get no sitelink set here, while RSS items take one from their
				// source element.
				if (sitelink == null)
					sitelink="";
				if ( sitelink.length()<2 ) {
					// fetch() runs before getHtml() is read for the page below.
					currentClassified.fetch();

					currentClassified.Log();
					LinearLayout bc = (LinearLayout)  mainView.findViewById(R.id.adcommands);
					// The reply and done commands are shown only for ads rendered from their own
					// html, not for linked pages.
					bc.setVisibility(View.VISIBLE);

					wv.loadDataWithBaseURL("http://base.example",currentClassified.getHtml(),"text/html","utf-8","");
					wv.clearHistory();  
				} 
				// site link - load the page in the webview
				else {
					wv.loadUrl(sitelink);
				}

			}
		}); 

		titleBarText.setText(defaultTitleBarText);

		commandButton = (Button)  mainView.findViewById(R.id.command);
		// The button acts only while its label reads "Cancel": it slides up whichever of the post
		// and comment areas is showing and sets the label back to "Post". Any other label does
		// nothing here.
		commandButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String txt=(String) commandButton.getText();
				if (txt.equals("Cancel")){
					LinearLayout tv=(LinearLayout)  mainView.findViewById(R.id.llpostarea);
					if(tv.getVisibility()==View.VISIBLE){
						anim.slideUp(tv, getActivity());
					}
					LinearLayout tv1=(LinearLayout)  mainView.findViewById(R.id.llcommentarea);
					if(tv1.getVisibility()==View.VISIBLE){
						anim.slideUp(tv1, getActivity());
					}
					commandButton.setText("Post");

				}
			}
		});
		// Hidden on page 0 at start. This first listener steps back from page 1 to 0 and from page
		// 2 to 1, and is replaced once an ad is opened.
		backbutton = (ImageView)  mainView.findViewById(R.id.backbutton);
		backbutton.setVisibility(View.INVISIBLE);
		backbutton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				switch (flipper.getDisplayedChild()) {

				case 1:
					flipper.setInAnimation(b_in);
					flipper.setOutAnimation(b_out);
					flipper.setDisplayedChild(0);
					backbutton.setVisibility(View.INVISIBLE);
					titleBarText.setText(defaultTitleBarText);
					break;
				case 2:
					flipper.setInAnimation(b_in);
					flipper.setOutAnimation(b_out);
					flipper.setDisplayedChild(1);		
					backbutton.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			}
		});

		Button sendreplyButton = (Button)  mainView.findViewById(R.id.sendreply);
		// Hides the keyboard and posts the reply text for currentClassified in the background.
		sendreplyButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Log.i("Reply","Sending the reply baseURL="+baseURL);
				EditText edittext=(EditText) mainView.findViewById(R.id.replyform);
				String value = edittext.getText().toString();
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
				// the post runs off the UI thread; a reply that was not sent stays in the form
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... unused) {
						ClientHttpRequest c;
						try {
							// The form goes to baseURL with cmd Reply, csp sent as 0, the user's
							// email, the ad's anum and the typed message; the text was read on the
							// main thread before the task started.
							c = new ClientHttpRequest(new URL(baseURL));
							c.postCookies();
							String email=user.getEmail();
							Log.i("reply", "email="+email);
							// Any exception, including a failed connection, returns null, which
							// onPostExecute reports as not sent.
							return FetchURL.convertStreamToString(c.post("cmd","Reply",
									"csp",0,
									"email",email,
									"anum",currentClassified.getAnum(),
									"msg",value));
						} catch (Exception e) {
							e.printStackTrace();
							return null;
						} 
					}

					@Override
					protected void onPostExecute(String result) {
						Log.i("**ClassifiedsReply**","result="+result);
						if (result == null) {
							Toast.makeText(getActivity(), "The reply was not sent", Toast.LENGTH_LONG).show();
							return;
						}
						flipper.setInAnimation(b_in);
						flipper.setOutAnimation(b_out);
						// On success the app leaves the form for page 2, the ad; the typed text
						// stays until the reply button clears it.
						flipper.setDisplayedChild(2);
						backbutton.setVisibility(View.VISIBLE);        
					}
				}.execute();
			}
		});
		Button cancelreplyButton = (Button)  mainView.findViewById(R.id.cancelreply);
		cancelreplyButton.setOnClickListener(new OnClickListener() {

			// The typed reply is not cleared here; the reply button clears the form before the
			// next reply.
			public void onClick(View v) {
				Log.i("Reply","Cancelling the reply");
				EditText edittext=(EditText) mainView.findViewById(R.id.replyform);
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);

				flipper.setInAnimation(b_in);
				flipper.setOutAnimation(b_out);
				flipper.setDisplayedChild(2);
				backbutton.setVisibility(View.VISIBLE);        

			}
		});
		Button doneButton = (Button)  mainView.findViewById(R.id.donebutton);
		doneButton.setOnClickListener(new OnClickListener() {

			// Done returns to the ad list and hides the ad commands, which show again only when an
			// ad with its own html is opened.
			public void onClick(View v) {
				flipper.setInAnimation(b_in);
				flipper.setOutAnimation(b_out);
				flipper.setDisplayedChild(1);		
				backbutton.setVisibility(View.VISIBLE);
				LinearLayout ll = (LinearLayout)  mainView.findViewById(R.id.adcommands);
				ll.setVisibility(View.GONE);
			}
		});

		Button replyButton = (Button)  mainView.findViewById(R.id.replybutton);
		// A user who is not logged in gets the login dialog, pointed at baseURL, and stays on page
		// 2; otherwise the form is cleared and page 3 opens.
		replyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("**ClassifiedsReply**","onClick ");

				if ( !user.isLoggedIn() ) {
					Log.d("**ClassifiedsReply**","user.isLoggedIn() = false (dialog pop here) ");
					ClassifiedsLoginDialog dialog = new ClassifiedsLoginDialog(getActivity(),null,null,null,user,csp);
					dialog.setBaseURL(baseURL);
					dialog.show();

				} else {

					Log.d("**ClassifiedsReply**","user.isLoggedIn() = true ");
					// clear old reply
					EditText edittext=(EditText) mainView.findViewById(R.id.replyform);
					edittext.setText("");	
					flipper.setInAnimation(s_in);
					flipper.setOutAnimation(s_out);
					flipper.setDisplayedChild(3);
					backbutton.setVisibility(View.VISIBLE);		
				}
			}
		});
		Log.e("Test","hello");
		// anim is used only by the command button's Cancel action, which can run only after this
		// view is returned.
		anim = new Animations();

		return mainView;

	}
	/**
	 * The handler is created with the fragment on the main thread, so handleMessage runs there and
	 * may touch views. It empties the second section, opens page 1, hides the command button and
	 * records the category path; msg.what is only logged.
	 */
	protected Handler showAds = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d("ModClassifiedsBrowseFragment","showAds start with msg.what="+msg.what);
			craigslist_adapter.reset();

			flipper.setInAnimation(s_in);
			flipper.setOutAnimation(s_out);
			flipper.setDisplayedChild(1);
			backbutton.setVisibility(View.VISIBLE);
			commandButton.setVisibility(View.GONE);

			path = currentCategory.getPath();
			Log.i("^^^^^^^^^Browse^^^^^^ ","set path to "+path);

			// ads are only fetched for categories of master 500
			if (currentCategory.getMaster()==500) {
				// For any other master, the first section keeps its earlier ads and nothing is
				// fetched.
				evvodor_adapter.reset();
				// The feed URL is the board's base feed URL, then the category's "clcat" command,
				// then /index.rss.
				String url = csp.getClBaseUrl()+"/"+currentCategory.getCmd("clcat")+"/index.rss";
				Log.e(TAG,"The cl url, line 713,  is :"+url); 
				new fetchCraigsListInBackground().execute(url);

				// The search box is cleared because the list now shows browse results, and the
				// title becomes the category name.
				searchText.setText("");
				titleBarText.setText(currentCategory.getName());

				// When no coordinate is available (null), the browse URL is sent without longitude
				// and latitude.
				Coordinate coordinate = myLocation.GetCoordinate();
				Log.e(TAG,"Coordinate = "+coordinate);
				String ubaurl;
				if (coordinate != null) {
					ubaurl = "http://classifieds.example/ads/uba.php?cmd=browse&csp="+csp.getCsp()+"&master="+csp.getMaster()+"&longitude="+coordinate.Longitude+"&latitude="+coordinate.Latitude+"&path="+currentCategory.getPath();
				} else {
					ubaurl = "http://classifieds.example/ads/uba.php?cmd=browse&csp="+csp.getCsp()+"&master="+csp.getMaster()+"&path="+currentCategory.getPath();
				}
				new fetchEvvoDorAdsBackground().execute(ubaurl);
			}
		}
	};
	/**
	 * The callback only logs; showAds reads the position through myLocation.GetCoordinate instead.
	 */
	public MyLocation.LocationResult locationResult = new MyLocation.LocationResult(){
		@Override
		public void gotLocation(Location location){
			Log.i("LocationResult",""+location);
		}
	};
	// Handler to centralized config updates 
	@Override
	public void onConfig() {
		// Called by the host to apply board settings; it uses flipper and the adapters, so
		// onCreateView must have run. The category request runs only while fewer than five rows
		// are visible: after setCsp resets the tree for another board the count is 0 and
		// categories reload, while a loaded tree with five or more visible rows is kept.
		Log.d(TAG, "onConfig ModClassifiedsBrowseFragment!!");
		flipper.setDisplayedChild(0);
		ModClassifieds m = (ModClassifieds) getActivity();
		user = m.getCurrentUser();
		csp = m.getCsp();
		evvodor_adapter.setTitle(csp.getName());

		String furl = url+"?cmd=getCategories&mlist="+csp.getCsp();
		if (category_adapter.getCount() < 5) {
			new fetchCategoriesInBackground().execute(furl);
		}
	}
	@Override
	public void onResume(){  
		super.onResume();
		Log.d(TAG,"onResume ");
		myLocation.startLocationUpdates(getActivity(),locationResult); // stopped on pause

	}
	@Override
	public void onPause() {
		super.onPause();
		if(myLocation!=null)
			myLocation.stopLocationUpdates();
		Log.d(TAG,"onPause");
	}

	void setCsp(Csp c) {
		// another board: onConfig loads its categories
		if (csp != null && csp.getCsp() != c.getCsp() && category_adapter != null)
			category_adapter.reset();
		csp = c;
		Log.d(TAG,"setCsp to "+csp.getCsp());
		// The adapter is null until onCreateView runs; onConfig sets the title again afterwards.
		if (evvodor_adapter != null)
			evvodor_adapter.setTitle(csp.getName());
	}
	public void setConfig(JSONObject config) {
		this.config = config;
		Log.d(TAG,"setConfig ");
	}
	/**
	 * May run before the view exists, in which case onCreateView applies the stored text; it also
	 * becomes the first section's title.
	 */
	public void setTitle(String title) {
		defaultTitleBarText = title;
		if (titleBarText != null)
			titleBarText.setText(defaultTitleBarText);
		if (evvodor_adapter != null)
			evvodor_adapter.setTitle(title);
	}

	/**
	 * Background fetch of the category tree; result is written in doInBackground and read in
	 * onPostExecute, which AsyncTask runs afterwards on the main thread.
	 */
	private class fetchCategoriesInBackground extends AsyncTask<String, Void, Void> {
		String result;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(String... urls) {
			Log.d("**  fetchCraigsListInBackground**","URL = "+urls[0]);
			Log.d(TAG, "fetchCategories URL is "+urls[0]);
			result = FetchURL.get(urls[0]);
			Log.i(TAG, "fetchCategories at "+urls[0]);
			Log.i(TAG, result);
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Void unused) {
			// The old tree is dropped before parsing, so a reply that fails to parse leaves no
			// categories.
			category_adapter.reset();

			JSONArray a;
			try {

				// Expected shape: an object with a "sites" array, of which only the first site's
				// "categories" array is read, one Category per entry.
				JSONObject m = new JSONObject(result);
				a=m.getJSONArray("sites");
				JSONObject m1;
				m1=a.getJSONObject(0);
				JSONArray cats=m1.getJSONArray("categories");
				Log.i("Classifieds ==", "name = "+m1.optString("name", "none"));
				for (int x=0;x<cats.length();x++) {
					JSONObject m2 = cats.getJSONObject(x);
					Category ms = new Category();
					ms.setName(m2.optString("name"));
					ms.setPath(m2.optString("path"));
					ms.setCmd(m2.optString("cmd"));
					ms.setMaster(m2.optInt("master"));
					ms.setCsp(m2.optInt("csp"));
					ms.setCost(m2.optDouble("cost",0));
					ms.setCanpost(m2.optInt("canpost"));
					// A missing level counts as 1; only level-1 rows start visible and all start
					// collapsed, so deeper rows appear through expand.
					int level = m2.optInt("level",1);
					ms.setLevel(level);
					if (level != 1)
						ms.isVisible = false;
					ms.isExpanded = false; 
					category_adapter.addItem(ms);

				}
				// setVisible builds the displayed rows and redraws; setHasChildren then marks
				// parents, which getView uses for the arrow and the row click uses to choose
				// between expanding and loading ads.
				category_adapter.setVisible();
				category_adapter.setHasChildren();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
	/**
	 * Fetches one JSON ad list, from a browse or a search URL, into evvodor_adapter. isLoading
	 * makes the section header show its loading panel until onPostExecute clears it.
	 */
	private class fetchEvvoDorAdsBackground extends AsyncTask<String, Void, Void> {
		String result; 
		@Override
		protected void onPreExecute() {
			evvodor_adapter.isLoading=true;
			sl_adapter.notifyDataSetChanged();
		}

		@Override
		protected Void doInBackground(String... urls) {
			result = FetchURL.get(urls[0]);

			Log.i("**  fetchEvvoDorAdsBackground**", "URL = " + urls[0]);
			Log.i("**  fetchEvvoDorAdsBackground**", result);
			return null;
		}


		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Void unused) {
			evvodor_adapter.isLoading=false;
			sl_adapter.notifyDataSetChanged();


			JSONArray a;
			try {

				JSONObject m = new JSONObject(result);
				// Each element of the "CraigsPlusAds" array becomes one Classified; a missing anum
				// or thumbpic becomes 0, and a missing price becomes "", which getView shows as no
				// price.
				a=m.getJSONArray("CraigsPlusAds");

				for (int x = 0; x < a.length(); x++) {
					JSONObject m2 = a.getJSONObject(x);
					Classified ms = new Classified();
					ms.setAnum(m2.optInt("anum",0));
					ms.setLiner(m2.optString("liner"));

					ms.setPath(m2.optString("path"));
					ms.setThumbpic(m2.optInt("thumbpic",0));
					// The thumbnail URL is built from the thumbpic number.
					ms.setThumbsource("http://classifieds.example/ads/viewpic.php?type=T&pic="+ms.getThumbpic());

					// starttime comes in seconds
					ms.setStarttime(m2.optLong("starttime",0)*1000);
					ms.setPrice(m2.optString("price",""));
					evvodor_adapter.addItem(ms);

					Log.d(TAG, "EvvoDor, adding adnum="+ms.getAnum()+" liner="+ms.getLiner()+" path="+ms.getPath());
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
	/**
	 * Fetches and parses an RSS feed off the main thread, then adds the items to
	 * craigslist_adapter on the main thread. items starts as an empty list, so a malformed URL
	 * adds nothing.
	 */
	private class fetchCraigsListInBackground extends AsyncTask<String, Void, Void> {
		ArrayList<Classified> items=new ArrayList<Classified>();
		@Override
		protected void onPreExecute() {
			craigslist_adapter.isLoading=true;
			sl_adapter.notifyDataSetChanged();
		}

		@Override
		protected Void doInBackground(String... urls) {
			Log.d("**  fetchCraigsListInBackground**","URL = "+urls[0]);
			
			try {
				RSSHandler rh = new RSSHandler();
				Feed f = new Feed();
				f.url = new URL(urls[0]);
				// A new RSSHandler per fetch gives a fresh list; network and parse errors are
				// logged inside updateArticles, which then returns the items parsed so far.
				items=rh.updateArticles(getActivity(),f);

			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			return null;
		}


		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Void unused) {
			craigslist_adapter.isLoading=false;
			for (int x=0; x < items.size(); x++) {
				craigslist_adapter.addItem(items.get(x));
			}			
			sl_adapter.notifyDataSetChanged();
		}
	}
	/**
	 * Shows several ClassifiedsAdapter sections as one list by walking them in insertion order and
	 * subtracting each section's count from the position. With sections of 4 and 3 rows (each
	 * count includes its header), position 5 falls in the second section at index 1. The
	 * constructor ignores its context.
	 */
	public class SeparatedListAdapter extends BaseAdapter {

		public final Map<String,ClassifiedsAdapter> sections = new LinkedHashMap<String,ClassifiedsAdapter>();

		public SeparatedListAdapter(Context context) {
		}

		public void addSection(String section, ClassifiedsAdapter adapter) {
			sections.put(section, adapter);
		}

		@Override
		public Object getItem(int position) {
			for( Object section : this.sections.keySet() ) {
				Adapter adapter = sections.get(section);
				int size = adapter.getCount();

				if( position < size ) return adapter.getItem(position);

				position -= size;
			}
			return null;
		}

		@Override
		public int getCount() {
			int total = 0;
			for( Adapter adapter : this.sections.values() )
				total += adapter.getCount();
			return total;
		}

		@Override
		public int getViewTypeCount() {
			// Summed so each section's view types get their own range: the first section uses
			// types 0 and 1 and the second 2 and 3, so a recycled row from one section is never
			// handed to the other.
			int total = 0;
			for( Adapter adapter : this.sections.values() )
				total += adapter.getViewTypeCount();
			return total;
		}

		@Override
		public int getItemViewType(int position) {
			int type = 0;
			for( Object section : this.sections.keySet() ) {
				Adapter adapter = sections.get(section);
				int size = adapter.getCount();

				// Each section's types are offset by the type counts of the sections before it; a
				// position past the end gives -1.
				if( position < size ) return type + adapter.getItemViewType(position);

				position -= size;
				type += adapter.getViewTypeCount();
			}
			return -1;
		}
		
		/**
		 * Section headers are not selectable; isEnabled decides row by row.
		 */
		public boolean areAllItemsSelectable() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// asks the section that holds the position
			for( Object section : this.sections.keySet() ) {
				Adapter adapter = sections.get(section);
				int size = adapter.getCount();
				if( position < size ) return ((ClassifiedsAdapter)adapter).isEnabled(position);
				position -= size;
			}
			return false;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		
			for (Object section : this.sections.keySet()) {
				Adapter adapter = sections.get(section);
				int size = adapter.getCount();

				if (position < size)  {
					return adapter.getView(position, convertView, parent);
				}

				position -= size;
			}
			// A position past all sections yields null.
			Log.e(TAG,"bad.  Dd not get a view");
			return null;
		}

		
		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * One list section: row 0 is a header that shows a loading panel or the ad count and title,
	 * and rows from 1 on are ads. isLoading starts true, so a header shows loading until its first
	 * fetch finishes.
	 */
	private class ClassifiedsAdapter extends BaseAdapter {

		ArrayList<Classified> items = new ArrayList<Classified>();
		Classified ms = null;
		private Activity activity;
		private LayoutInflater inflater = null;
		public boolean isLoading = true;
		public ImageLoader imageLoader; 
		private String title;
		private int headerResource;
		private int classifiedRowResource;
		public ClassifiedsAdapter(Context context,int headerResource,int classifiedRowResource,String title) {
			activity = (Activity) context;
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			imageLoader=new ImageLoader(activity.getApplicationContext());
			this.title = title;
			this.headerResource = headerResource;
			this.classifiedRowResource = classifiedRowResource;
		}
		public void reset() {
			// A new list replaces the old one, and the redraw shows the header alone.
			items = new ArrayList<Classified>();
			notifyDataSetChanged();
		}
		public void setTitle(String title) {
			this.title = title;
		}

		public void addItem(Classified item) {
			items.add(item);
			notifyDataSetChanged();
		}

		// one extra row for the section header
		@Override
		public int getCount() {
			// Three ads give a count of 4; with none the section still shows its header.
			return items.size()+1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;


			// The header is inflated anew on every call and ignores convertView; the ad count and
			// title are filled only once loading has ended.
			if (position == 0) {
				vi =  inflater.inflate(headerResource, null);
				RelativeLayout rv = (RelativeLayout) vi.findViewById(R.id.loadingPanel);
				if (rv != null) {
					if (isLoading)
						rv.setVisibility(View.VISIBLE);
					else {
						rv.setVisibility(View.GONE);
						// update ad count here
						TextView text = (TextView)vi.findViewById(R.id.adcount); 
						if (text!=null)
							text.setText(items.size()+" ads");
						text = (TextView)vi.findViewById(R.id.csptitle); 
						if (text != null)
							text.setText(title);
					}
				} else {
					Log.e(TAG,"Could not find the progress bar");
				} 

			} else {
				ViewHolder holder;
				// Ad rows reuse convertView with its ViewHolder; getItemViewType keeps headers and
				// rows apart, so a recycled row view always carries a holder.
				if(convertView==null) {
					vi = inflater.inflate(classifiedRowResource, null);

					holder=new ViewHolder();
					holder.text=(TextView)vi.findViewById(R.id.linertext);
					holder.pricetext=(TextView)vi.findViewById(R.id.pricetext);
					holder.datetext=(TextView)vi.findViewById(R.id.datetext);
					holder.image=(ImageView)vi.findViewById(R.id.icon);

					vi.setTag(holder);   			    	
				}
				else {
					holder=(ViewHolder)vi.getTag();

				}

				// ms is the ad for this row, one index below position because of the header.
				ms=items.get(position-1);
				ms.Log();
				holder.text.setText(ms.getLiner());
				holder.image.setTag(ms.getThumbsource());
				imageLoader.DisplayImage(ms.getThumbsource(), activity, holder.image);	
				Context c = getActivity().getApplicationContext(); 
				// Start times under a week old show relative text; older ones show a date with an
				// abbreviated month.
				String s =  (String) DateUtils.getRelativeDateTimeString(c,
						ms.getStarttime(),
						DateUtils.SECOND_IN_MILLIS,
						DateUtils.WEEK_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_MONTH
						);

				 holder.datetext.setText(s);
				 
				// Prices use the default locale's currency. Above 9.99 the fraction is dropped: in
				// a dollar locale "25.75" shows "$26" and "9.5" shows "$9.50", and text that does
				// not parse shows nothing.
				if (ms.getPrice().length()>0) {
					NumberFormat nf = NumberFormat.getCurrencyInstance();
					try {
						double pr = Double.valueOf(ms.getPrice().trim()).doubleValue();
						if (pr > 9.99)
							nf.setMaximumFractionDigits(0);
						holder.pricetext.setText(nf.format(pr));
					} catch (java.lang.NumberFormatException  e) {
						holder.pricetext.setText("");
					}
				} else {
					holder.pricetext.setText("");
				}
			}


			return vi;
		}


		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position == 0 ? 0 : 1;

		}
		/**
		 * Loads html for items.get(position) on a low-priority thread and marks it fetched;
		 * position indexes the list directly, with no header offset. The handler ignores the
		 * message it receives.
		 */
		public void fetchClassifiedOnThread(final String urlString, final int position)
		{
			final Handler handler = new Handler()
			{
				@Override
				public void handleMessage(Message message)
				{
				}
			};
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					ms=items.get(position);
					String result = FetchURL.get(urlString);
					ms.setHtml(result);
					Log.i("Craigslist","Got html for "+position);
					ms.setWasFetched(true);

					Message message = handler.obtainMessage(1, "done");
					handler.sendMessage(message);
				}
			};
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();

		}
		@Override
		public Classified getItem(int position) {
			// Position 0 is the header, so ad n is at items index n-1.
			return items.get(position-1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public boolean isEnabled(int position) {
	        // The header row is not clickable.
	        return position == 0 ? false : true;  
	    }
		public class ViewHolder {
			public TextView text;
			public ImageView image;
			public TextView pricetext;
			public TextView datetext;
			
			public ViewHolder() {
			}
		};
	}
	/**
	 * Holds the whole category tree in server order in items and the shown subset in itemsVisible;
	 * positions refer to itemsVisible. setHasChildren and setVisible read a parent's descendants
	 * as the items that directly follow it.
	 */
	private class CategoryAdapter extends BaseAdapter {

		ArrayList<Category> items = new ArrayList<Category>();
		ArrayList<Category> itemsVisible = new ArrayList<Category>();
		Category ms = null;
		public CategoryAdapter(Context context,int textViewResourceId) {
		}
		public void reset() {
			// Clears both lists without redrawing; the next setVisible redraws.
			items = new ArrayList<Category>();
			itemsVisible = new ArrayList<Category>();
		}    	
		public void addItem(Category item) {
			items.add(item);
		}
		/**
		 * Once a hidden row of level L is met, rows deeper than L are skipped until a row of level
		 * L or less, so a visible child under a hidden parent stays hidden. With A(1, visible),
		 * A/b(2, hidden), A/b/c(3, visible), B(1, visible): A is shown, A/b sets L to 2, A/b/c is
		 * skipped and B is shown.
		 */
		public void setVisible() {
			int lastLevel = 0;
			boolean lastVisible = true;
			itemsVisible = new ArrayList<Category>();
			for (int x = 0; x < items.size(); x++) {
				Category c = items.get(x);
				if ((lastVisible == true) || (c.getLevel() <= lastLevel)) {
					if (c.isVisible) {
						itemsVisible.add(c);
						// if last one was visible, this one must be too.
						lastVisible = true;
					} else {
						lastVisible = false;
						lastLevel = c.getLevel();
					}
				}
			}

			notifyDataSetChanged();
		}
		public void setHasChildren() {
			// Scans backwards, marking a category as a parent when the next item's path starts
			// with its own path. For "/a", "/a/b", "/c": "/c" and "/a/b" get false, and "/a" gets
			// true because "/a/b" starts with "/a".
			String lastPath = "";
			for (int x = items.size() -1; x > -1; x--) {
				Category c = items.get(x);
				if (lastPath.startsWith(c.getPath())) {
					c.hasChildren = true;
				} else {
					c.hasChildren = false;
				}
				lastPath = c.getPath();

			}
		}
		/**
		 * Only items of another level whose path starts with cat's path change, so the category
		 * itself is untouched. Expanding level-1 "/a" shows "/a/b" (level 2) but not "/a/b/c"
		 * (level 3); collapsing it hides both and leaves them collapsed. For a category without
		 * children nothing changes, and false tells the click handler to load ads.
		 */
		public boolean expand(Category cat) {
			if (cat.hasChildren == true) {
				String path = cat.getPath();
				int level = cat.getLevel();


				boolean newValue = cat.isExpanded;

				for (int x = 0; x < items.size(); x++) {
					Category c = items.get(x);
					if (c.getLevel() != level) {
						// a collapse hides the whole subtree, an expand shows the children
						if (c.getPath().startsWith(path) && (!newValue || c.getLevel() <= (level + 1))) {
							c.isVisible = newValue;
							c.isExpanded = false;
						}
					}
				}
				notifyDataSetChanged();
				return true;
			}
			return false;
		}
		@Override
		public int getCount() {
			return itemsVisible.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;

			if (convertView==null){
				LayoutInflater vi2 = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi = vi2.inflate(R.layout.modclassifieds_categoryrow, null);
			}

			ms=itemsVisible.get(position);

			// Each level below the first adds 20 pixels of indent, so level 3 gets 40.
			vi.setPadding((ms.getLevel()-1) * 20, 0, 0, 0);
			ImageView iv=(ImageView)vi.findViewById(R.id.leader);
			if (iv !=null) {
				// The arrow points down when expanded and up when collapsed, and is hidden for
				// categories without children.
				if (ms.isExpanded) {
					iv.setImageResource(R.drawable.arrow_down_green);
				} else {
					iv.setImageResource(R.drawable.arrow_up_green);
				}
				if (ms.hasChildren)
					iv.setVisibility(View.VISIBLE);
				else
					iv.setVisibility(View.INVISIBLE);

			}

			TextView tt=(TextView)vi.findViewById(R.id.toptext);
			if (tt != null)
				tt.setText(ms.getName());

			RelativeLayout ca = (RelativeLayout) vi.findViewById(R.id.readadsclickarea);
			// The row position is stored on the read-ads area because row views are recycled; the
			// tag is rewritten on every getView, and a click there loads ads even for a parent
			// category.
			ca.setTag(position);
			ca.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					int position =  (Integer) v.getTag();
					currentCategory = category_adapter.getItem(position);
					Log.i("ModClassifiedsBrowseFragment","clicked on the right button position "+position+" category "+currentCategory.getName());

					Message.obtain(showAds, 0, 0, 0).sendToTarget();
				}
			});


			return vi;
		}
		@Override
		public Category getItem(int position) {
			return itemsVisible.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		} 	
	}	  
	/**
	 * SAX handler that turns each item of an RSS feed into a Classified: the title gives the liner
	 * and price, the source gives the site link and thumbnail source, and the date gives the start
	 * time. Text is gathered in thechars between tags and cleared at every end tag.
	 */
	public class RSSHandler extends DefaultHandler {
		// These private members are part of the XML parsing
		private static final int ARTICLES_LIMIT = 999;
		private static final int TARGET_FEED = 0;
		private static final int TARGET_ARTICLES = 1;
		private int targetFlag;
		private boolean inItem = false;
		private Feed currentFeed = new Feed();
		private int articlesAdded = 0;
		StringBuilder thechars = null;
		// The parsed items, returned by updateArticles
		ArrayList<Classified>items = new ArrayList<Classified>();

		private final DateTimeFormatter XML_DATE_TIME_FORMAT = ISODateTimeFormat.dateTimeNoMillis();
		/**
		 * Matches "$" followed by any digits: in "Bike $120" it finds "$120" and the price becomes
		 * "120", while a bare "$" gives an empty price.
		 */
		Pattern p = Pattern.compile("\\$[0-9]*");
		/**
		 * Replaced at each item start; a title that comes before the first item is stored here but
		 * never added.
		 */
		private Classified currentClassified = new Classified();

		public RSSHandler() {
			thechars = new StringBuilder();
		   
		}
		// For each element, interpret it appropriately
		@Override
		public void startElement(String uri, String name, String qName, Attributes atts) {
			// With namespace awareness on, name is the local name, so a prefixed element such as
			// dc:date arrives as "date".
			if (name.trim().equals("item")) {
				currentClassified = new Classified();
			}
		}
		// After the end of a tag, save its data to the appropriate member variable
		@Override
		public void endElement(String uri, String name, String qName) throws SAXException {
			String s = name.trim();
			if (s.equals("title")) {

					currentClassified.setLiner(thechars.toString().trim());
					try {
						// Only the first dollar amount in the title is used; a title without one
						// leaves the price unset.
						Matcher m = p.matcher(thechars.toString());
						if (m.find())
							currentClassified.setPrice(m.group().substring(1));
					} catch (Exception e) {
						currentClassified.setPrice("0");
					}
			} else {
				if (s.equals("source")) {
					currentClassified.setSitelink(thechars.toString().trim());
					currentClassified.setThumbsource("CL:"+thechars.toString().trim());
				} else
					if (s.equals("date")) {
						DateTime dt;
						try {
							// Dates must be ISO 8601 without milliseconds; a date that fails to
							// parse leaves the start time unset.
							dt = XML_DATE_TIME_FORMAT.parseDateTime(thechars.toString().trim());
							currentClassified.setStarttime(dt.getMillis());
						} catch (Exception e) {
						}
					} else {
						if (s.equals("item")) {
							inItem=false;
							// An item is kept only when its end tag is reached.
							items.add(currentClassified);
						}
					}
				} 
			// Clearing after each end tag means the next element's text starts empty.
			thechars.setLength(0);

		}
		/**
		 * The parser may deliver one element's text in several calls, so each chunk is appended.
		 */
		@Override
		public void characters(char ch[], int start, int length) {
			try {
				if(thechars!=null){
					for (int i = start; i < (start + length); i++) {
						thechars.append(ch[i]);
					}
				}
			} catch (Exception ex) {
				Log.e("NewsDroid55", ex.toString());
			}
		}

		/**
		 * Same parse as updateArticles, but it keeps the items on the handler instead of returning
		 * them.
		 */
		public void createFeed(Context ctx, URL url) {
			try {

				targetFlag = TARGET_FEED;
				currentFeed.url = url;


				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				xr.setContentHandler(this);
				// the feed needs no external entities
				try {
					// If the parser does not support these features, the error is logged and
					// parsing goes on.
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
					Log.e("NewsDroid", e.toString());
				}
				
				
				InputStream in = url.openStream ();
				InputSource is = new InputSource (in);
				// setEncoding overrides any encoding the feed declares, so the bytes are read as
				// ISO-8859-1.
				is.setEncoding("iso-8859-1");  
				try {
					xr.parse(
							is
						);
				} finally {
					// The stream is closed in finally, even when parsing throws.
					in.close();
				}
				
				

			} catch (IOException e) {
				Log.e("NewsDroid", e.toString());
			} catch (SAXException e) {
				Log.e("NewsDroid", e.toString());

			} catch (ParserConfigurationException e) {
				Log.e("NewsDroid", e.toString());
			}
		}

		/**
		 * Points the handler at feed, parses its URL and returns the items list; on an I/O, parse
		 * or setup error it logs and returns whatever items were added before the failure.
		 */
		public ArrayList<Classified> updateArticles(Context ctx, Feed feed)
		{
			try {
				targetFlag = TARGET_ARTICLES;
				currentFeed = feed;


				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				xr.setContentHandler(this);
				// the feed needs no external entities
				try {
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
					Log.e("NewsDroid2", e.toString());
				}
				Log.e("updateArticles","before parse");
				InputStream in = currentFeed.url.openStream ();
				InputSource is = new InputSource (in);
				is.setEncoding("iso-8859-1");
				Log.e("InputSource","InputSource.getEncoding() "+is.getEncoding());
				try {
					xr.parse(
							is
						);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				Log.e("NewsDroid1", e.toString());
			} catch (SAXException e) {
				Log.e("NewsDroid2", e.toString());
			} catch (ParserConfigurationException e) {
				Log.e("NewsDroid3", e.toString());
			}

			Log.e("updateArticles","done, found count =  "+items.size());
			return items;
		}
	}
	/**
	 * Only url is read, by updateArticles and createFeed.
	 */
	class Feed {
		public long feedId;
		public String title;
		public URL url;
	}
	/**
	 * Decides where links in the ad view open. Returning true means the WebView never loads a link
	 * on its own; the last branch loads it into the same view explicitly.
	 */
	class myWebViewClient2 extends WebViewClient {

		@Override 
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("myWebViewClient2","shouldOverrideUrlLoading clicked="+url);

			// Links ending in .mp3 go to any app that can view them; .pdf links go to a PDF
			// viewer, and if none is installed the click is ignored.
			if(url.endsWith(".mp3")) {
				Log.d("### Clicked on a URL I know","Playing an MP3");
				Uri tempPath = Uri.parse(url);
				Intent i = new Intent(Intent.ACTION_VIEW, tempPath);
				startActivity(i); 
			} else if (url.endsWith(".pdf")) {
				Uri tempPath = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(tempPath, "application/pdf");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// No Activity to handle PDF's
				}
			} else if (url.startsWith("mailto:")) {
				// A mailto link becomes a send intent with the recipient, subject, cc and body
				// parsed from it, and the page is then reloaded.
				Log.d("### mailto","mailto "+url);
				MailTo mt = MailTo.parse(url);
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("plain/text");
				i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {mt.getTo()});
				i.putExtra(android.content.Intent.EXTRA_SUBJECT, mt.getSubject());
				i.putExtra(android.content.Intent.EXTRA_CC, mt.getCc() == null ? null : new String[] {mt.getCc()});
				i.putExtra(android.content.Intent.EXTRA_TEXT, mt.getBody());

				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					// No Activity to handle mail
				}
				view.reload();
			} else if (url.startsWith("http://m.youtube.com/watch")) {
				// Mobile watch links are rewritten to the desktop form, keeping only their v
				// parameter, and handed to another app.
				final String YOUTUBE_URL_PREFIX = "http://www.youtube.com/watch?v=";
				Uri u = Uri.parse(url);
				String v = u.getQueryParameter( "v" );
				System.out.println("youtube video v = "+v);
				url = YOUTUBE_URL_PREFIX+v;
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} else {
				view.loadUrl(url);
			}
			return true;
		}
		@Override
		public void onPageFinished (WebView wv, String url) {
			// After each page finishes, cookies are synced and a script enlarges the text to 20px,
			// empties the bchead, flags and tsb elements, and adds a viewport meta tag 320 pixels
			// wide.
			CookieSyncManager.getInstance().sync();
			wv.loadUrl("javascript:" +
					"document.body.style.fontSize='20px'" +
					";document.getElementsByClassName('bchead')[0].innerHTML=''" +
					";document.getElementById('flags').innerHTML=''"+
					";tsb=document.getElementById('tsb')"+
				    ";if(tsb)tsb.innerHTML=''"+
					";m=document.createElement('meta');m.name='viewport';m.content='width=320;'"+
					";document.getElementsByTagName('head').item(0).appendChild(m);");

			// History is cleared after every page, so the WebView keeps no back stack of its own.
			wv.clearHistory();	  

		}
		
	}
}
