/*
 * Runs the "my ads" screen of a classifieds app. A ViewFlipper switches among the user's ad list,
 * an ad viewer, a deluxe payment page, a category chooser, a posting form, a Craigslist web view
 * and a login page. Server calls run in AsyncTasks that add a cmd query to baseURL and refresh the
 * shared myAds model, which ClassifiedsAdapter draws. Row widgets send Messages carrying the row
 * position in arg1 to Handlers. Craigslist cross-posting is a message-driven loop:
 * craigslistHandler loads a page into wvcl, onPageFinished injects a script, and the script
 * reports back through MyJavaScriptInterface, which picks the next step.
 */
package com.evvodor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalPayment;
import com.pelvora.android.R;
import com.pelvora.android.datamodel.Category;
import com.pelvora.android.datamodel.MyAds;
import com.pelvora.android.datamodel.craigslistpost;
import com.pelvora.android.datamodel.craigslistresponse;
import com.pelvora.android.utility.Animations;
import com.pelvora.android.utility.Classified;
import com.pelvora.android.utility.ClientHttpRequest;
import com.pelvora.android.utility.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.MappingJsonFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the "my ads" screen. The flipper child indexes, message codes and PayPal values it
 * uses are declared near the end of the class.
 */
public class ModClassifiedsMyAdsFragment extends ClassifiedFragment
{

    protected static final String TAG = "ModClassifiedsMyAdsFragment";

    /**
     * Slide animations are for moving forward and back animations for returning. Each navigation
     * step sets the pair it needs on flippermyads before it changes the child.
     */
    Animation s_in, s_out, b_in, b_out;
    ViewFlipper flippermyads;
    /**
     * The ad currently being posted, paid for, run or deleted. Handlers and the JavaScript
     * callbacks read it, so each flow must set it from the tapped row before it starts background
     * work.
     */
    Classified classified = null;
    /**
     * Fields sent to the Craigslist script as JSON. Several message codes replace it with a fresh
     * instance before filling it.
     */
    craigslistpost craigsAd;
    User user = null;
    Csp csp;
    Animation animation;
    /**
     * Script run on every finished page in wvcl. It is a craigsAd variable holding the JSON of
     * craigsAd, followed by the craigslist asset script.
     */
    String craigsAd_js = "";
    ProgressBar craigsProgressBar;
    MyAds myAds;
    String url;
    String baseURL;
    /**
     * Craigslist credentials typed into the login dialog. CLPOSTOK reuses them to log in again.
     */
    String clUsername = "";
    String clPassword = "";
    String clposturl = "";
    String title;
    String mid;

    private View mainView;
    private CategoryAdapter category_adapter;
    private ClassifiedsAdapter classifieds_adapter;

    /**
     * Message code that craigslistHandler dispatches once the script confirms a login. -1 means
     * nothing follows the check.
     */
    private int clNextHandler = 0;
    /**
     * Row position carried through the login check, so the follow-up message targets the same ad.
     */
    private int clPosition = 0;
    /**
     * Device id read in onCreate and appended to the my-ads query.
     */
    String dv = "";
    boolean isLoggedIn = true;
    int uid = 0;
    String path = "";

    ImageView backbutton = null;
    Button commandButton = null;
    Button loginButton = null;
    long lastRead = 0L;
    long currentRead = 0L;
    Animations anim = null;

    /**
     * title and mid are set afterwards through setTitle and setMid.
     */
    public static ModClassifiedsMyAdsFragment newInstance()
    {
        ModClassifiedsMyAdsFragment fragment = new ModClassifiedsMyAdsFragment();

        return fragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.e(TAG, "onAttach, mid=" + mid);
    }

    /**
     * Sets up the PayPal library, the models and the category adapter, and reads the screen size
     * and device id. None of these depend on views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate, mid=" + mid);

        // Initialised here so ppObj can build a checkout button later in postDeluxeHandler.
        ppObj = PayPal.initWithAppID(getActivity().getBaseContext(), PAYPAL_KEY,
                PAYPAL_ENV);

        craigsAd = new craigslistpost();
        anim = new Animations();
        myAds = new MyAds();
        classified = new Classified();

        // url and baseURL hold the same endpoint. Every request adds its cmd query parameter to
        // baseURL.
        url = "http://classifieds.example/api.php";
        baseURL = "http://classifieds.example/api.php";
        category_adapter = new CategoryAdapter(getActivity(),
                R.layout.modclassifieds_categoryrow);

        // The screen size is used in onCreateView to size the Craigslist popup and its web view.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        dv = Settings.System.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);

    }

    /**
     * Inflates the page and wires up navigation, the posting form, the picture picker and the
     * Craigslist web view. It also reads the script asset. No server request starts here; onConfig
     * starts the first fetches.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        mainView = inflater.inflate(R.layout.modclassifiedsmyads, container,
                false);
        LinearLayout rl = (LinearLayout) mainView
                .findViewById(R.id.myadsmainpage);

        rl.setOrientation(LinearLayout.VERTICAL);

        flippermyads = (ViewFlipper) mainView.findViewById(R.id.myadsflipper);

        s_in = AnimationUtils.loadAnimation(getActivity(), R.anim.slidein);
        s_out = AnimationUtils.loadAnimation(getActivity(), R.anim.slideout);
        b_in = AnimationUtils.loadAnimation(getActivity(), R.anim.backin);
        b_out = AnimationUtils.loadAnimation(getActivity(), R.anim.backout);

        // Forward navigation uses the slide pair by default. Back navigation switches to the back
        // pair before it flips.
        flippermyads.setInAnimation(s_in);
        flippermyads.setOutAnimation(s_out);

        loginButton = (Button) mainView.findViewById(R.id.loginbutton);
        loginButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {

                // A logged-out user gets the login dialog; its success handler flips to the list
                // and fetches the ads. A logged-in user gets a fetch straight away.
                if (!user.isLoggedIn())
                {
                    ClassifiedsLoginDialog dialog = new ClassifiedsLoginDialog(
                            getActivity(), loginSuccessHandler, failureHandler,
                            null, user, csp);
                    dialog.setBaseURL(baseURL);
                    dialog.show();
                } else
                {
                    Message.obtain(getMyAdsHandler, 1, 0, 0).sendToTarget();
                }
            }
        });

        backbutton = (ImageView) mainView.findViewById(R.id.backbutton);
        backbutton.setVisibility(View.INVISIBLE);
        // commandBarHandler replaces this listener once an ad has been viewed.
        backbutton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {

                Log.i(TAG,
                        "backbutton.setOnClickListener flippermyads.getDisplayedChild()="
                                + flippermyads.getDisplayedChild());
                // Every branch returns to the ad list and restores the command button. Leaving the
                // deluxe page also redraws the rows, so a deluxe box checked without paying shows
                // the run state again.
                switch (flippermyads.getDisplayedChild())
                {
                case FLIPPER_VIEW_AD:
                    flippermyads.setInAnimation(b_in);
                    flippermyads.setOutAnimation(b_out);
                    flippermyads.setDisplayedChild(FLIPPER_MYADS_MY_ADS);
                    backbutton.setVisibility(View.INVISIBLE);

                    commandButton.setVisibility(View.VISIBLE);
                    break;
                case FLIPPER_DELUXE:
                    flippermyads.setInAnimation(b_in);
                    flippermyads.setOutAnimation(b_out);
                    flippermyads.setDisplayedChild(FLIPPER_MYADS_MY_ADS);
                    classifieds_adapter.notifyDataSetChanged();
                    backbutton.setVisibility(View.INVISIBLE);
                    commandButton.setVisibility(View.VISIBLE);
                    break;
                default:
                    flippermyads.setInAnimation(b_in);
                    flippermyads.setOutAnimation(b_out);
                    flippermyads.setDisplayedChild(FLIPPER_MYADS_MY_ADS);
                    backbutton.setVisibility(View.INVISIBLE);
                    commandButton.setVisibility(View.VISIBLE);

                }

            }
        });

        classifieds_adapter = new ClassifiedsAdapter(getActivity(),
                R.layout.modclassifiedsmyads_classifiedrow);

        ListView lv1 = (ListView) mainView.findViewById(R.id.listmyclassifieds);
        lv1.setAdapter(classifieds_adapter);
        lv1.setClickable(true);

        TextView tv = (TextView) mainView.findViewById(R.id.myadspagetitle);
        tv.setText(title);

        // The command button acts only while its text is Post, and it opens the category chooser.
        commandButton = (Button) mainView.findViewById(R.id.command);
        commandButton.setText("Post");
        commandButton.setVisibility(View.VISIBLE);
        commandButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                if (((String) commandButton.getText()).equals("Post"))
                {
                    flippermyads.setInAnimation(s_in);
                    flippermyads.setOutAnimation(s_out);
                    flippermyads.setDisplayedChild(FLIPPER_MYADS_POST_CATEGORY);
                    // Removes the shared temp picture, so the file left from an earlier picture is
                    // gone before this ad is composed.
                    getTempFile(getActivity()).delete();
                    commandButton.setVisibility(View.INVISIBLE);
                    backbutton.setVisibility(View.VISIBLE);
                    // This login dialog has no success handler. A failed login reaches
                    // failureHandler, which shows the login page.
                    if (!user.isLoggedIn())
                    {
                        ClassifiedsLoginDialog dialog = new ClassifiedsLoginDialog(
                                getActivity(), null, failureHandler, null, user,
                                csp);

                        dialog.setBaseURL(baseURL);

                        dialog.show();

                    }

                }

            }
        });
        // Empties myAds before the first fetch fills it.
        classifieds_adapter.reset();

        // Category listview
        ListView lv = (ListView) mainView.findViewById(R.id.postcatlist);
        lv.setAdapter(category_adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position,
                    long id)
            {
                // getItem indexes the visible list, so position matches the row on screen.
                Category ms = category_adapter.getItem(position);
                if (ms != null)
                {
                    // A tap flips the row's expanded flag. expand shows or hides its direct
                    // children, and setVisible rebuilds the on-screen list. A row with children
                    // only toggles; a leaf falls through and opens the posting form for its path.
                    ms.isExpanded = !ms.isExpanded;
                    boolean hasChildren = category_adapter.expand(ms);
                    category_adapter.setVisible();
                    if (hasChildren)
                    {
                        return;
                    }
                }

                // a new ad, not the one a row's button picked last
                classified = new Classified();
                classified.setPath(ms.getPath());
                flippermyads.setInAnimation(s_in);
                flippermyads.setOutAnimation(s_out);
                flippermyads.setDisplayedChild(FLIPPER_MYADS_POST_AD);
                backbutton.setVisibility(View.VISIBLE);

            }
        });
        // The Craigslist driver script is read once from the app's assets into craigslist. It is
        // appended to every craigsAd_js that gets built.
        AssetManager assetManager = getActivity().getAssets();
        InputStream inputStream = null;
        try
        {
            inputStream = assetManager.open("craigslist.js");
        } catch (IOException e)
        {
            Log.e("AssetManager", e.getMessage());
        }
        craigslist = readTextFile(inputStream);
        Log.d("Post", "Started with craigslist = " + craigslist);

        Button addPicture = (Button) mainView.findViewById(R.id.addpicture);

        // Starts a content picker for an image, with the temp file passed as EXTRA_OUTPUT. The
        // result comes back to onActivityResult under TAKE_PHOTO_CODE.
        addPicture.setOnClickListener(new OnClickListener()
        {

            public void onClick(View v)
            {
                getTempFile(getActivity()).delete();
                try
                {
                    System.gc();
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
                    intent.setType("image/*");
                    intent.putExtra("outputX", 500);
                    intent.putExtra("outputY", 500);
                    intent.putExtra("scale", true);

                    intent.putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(getTempFile(getActivity())));
                    intent.putExtra("outputFormat",
                            Bitmap.CompressFormat.JPEG.toString());
                    startActivityForResult(intent, TAKE_PHOTO_CODE);

                } catch (ActivityNotFoundException e)
                {
                    Toast.makeText(getActivity(),
                            "Could Not Find camera software", Toast.LENGTH_LONG).show();
                }
            }
        });

        Button submitButton = (Button) mainView.findViewById(R.id.submit);
        submitButton.setOnClickListener(new OnClickListener()
        {

            // Copies the form into classified, which onItemClick created with the chosen
            // category's path. It then clears the form, returns to the list and posts in the
            // background. postAdBackground reads classified, user and csp off the main thread.
            public void onClick(View v)
            {
                Log.d(TAG, "User hit submit");
                // User should be logged in at this point
                user.log();
                if (!user.isLoggedIn())
                {
                    Log.e(TAG,
                            "User hit submit but is not logged in.  Should never happen");
                }

                // A new post starts non-deluxe. Deluxe is bought later from the row checkbox.
                classified.setDeluxe(false);
                EditText newLiner = (EditText) mainView
                        .findViewById(R.id.postbuyline);
                classified.setLiner(newLiner.getText().toString());
                newLiner.setText("");

                EditText moreinfo = (EditText) mainView
                        .findViewById(R.id.postform);
                classified.setHtml(moreinfo.getText().toString());
                moreinfo.setText("");

                EditText price = (EditText) mainView.findViewById(R.id.postprice);
                classified.setPrice(price.getText().toString());
                price.setText("");

                ImageView thumb = (ImageView) mainView
                        .findViewById(R.id.picthumbnail);

                thumb.setVisibility(View.INVISIBLE);

                flippermyads.setInAnimation(s_in);
                flippermyads.setOutAnimation(s_out);
                flippermyads.setDisplayedChild(FLIPPER_MYADS_MY_ADS);
                backbutton.setVisibility(View.INVISIBLE);
                commandButton.setVisibility(View.VISIBLE);

                Log.d(TAG, "about to contact server with new ad to post");
                new postAdBackground().execute(new String[] {});

            }
        });

        // The Craigslist web view sits in a PopupWindow 20 pixels narrower and 60 pixels shorter
        // than the screen. showPopup shows it, dismisses it and resizes the web view.
        View pop = inflater.inflate(R.layout.modclassifieds_clwv_popup,
                null, false);
        craigsProgressBar = (ProgressBar) pop.findViewById(R.id.pbar);
        Popup = new PopupWindow(pop, screenWidth - 20, screenHeight - 60, true);
        // 24 is Button bar height, 20 is status bar height, 4 is webview margin
        heightClWebView = screenHeight - 60 - 24 - 20 - 4;
        wvcl = (WebView) pop.findViewById(R.id.clwv);
        wvcl.getSettings().setJavaScriptEnabled(true);
        // The injected script reaches MyJavaScriptInterface as the JavaScript object droid.
        wvcl.addJavascriptInterface(new MyJavaScriptInterface(), "droid");
        wvcl.getSettings()
                .setUserAgentString(
                        "Mozilla/5.0 (iPhone; U; CPU iPhone OS 4_0 like Mac OS X; en-us)");

        wvcl.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                Log.d("onPageFinished", "url=" + url);
                // Each finished page, whatever its address, runs the current craigsAd_js. Setting
                // craigsAd_js before loadUrl therefore decides what the next page gets.
                wvcl.loadUrl("javascript:" + craigsAd_js);
                Log.d(TAG, "just injected->  javascript:" + craigsAd_js);
                wvcl.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                Log.d("onPageStarted", "url=" + url);
                // what -1 leaves the popup as it is and arg1 -1 leaves the progress. arg2 0
                // collapses the web view while the new page loads.
                Message.obtain(showPopup, -1, -1, 0).sendToTarget();
            }

        });

        Button adbuttonButton = (Button) mainView.findViewById(R.id.adbutton);
        adbuttonButton.setOnClickListener(new OnClickListener()
        {

            public void onClick(View v)
            {
                // This button and the info button rely on commandBarHandler having stored the
                // viewed Classified as adbutton's tag. This one reloads the ad's HTML; info loads
                // the server's info page for its anum.
                WebView wv = (WebView) mainView.findViewById(R.id.adwebview);
                Button bv = (Button) mainView.findViewById(R.id.adbutton);
                Classified ms = (Classified) bv.getTag();
                wv.loadDataWithBaseURL("http://content.example", ms.getHtml(),
                        "text/html", "utf-8", "");

            }
        });

        Button infobuttonButton = (Button) mainView.findViewById(R.id.infobutton);
        infobuttonButton.setOnClickListener(new OnClickListener()
        {

            public void onClick(View v)
            {

                Button bv = (Button) mainView.findViewById(R.id.adbutton);
                Classified ms = (Classified) bv.getTag();

                WebView wv = (WebView) mainView.findViewById(R.id.adwebview);

                String url = baseURL + "?cmd=info&anum=" + ms.getAnum();

                Log.i("Get Info", "URL=" + url);
                wv.loadUrl(url);

            }
        });

        return mainView;
    }

    /**
     * Restores state only when a Bundle exists. The current user object from the activity is kept
     * and overwritten field by field from the JSON saved in onSaveInstanceState, so other holders
     * of that same object see the restored values.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Log.e(TAG, "onActivityCreated, mid=" + mid);

        if (savedInstanceState != null)
        {
            user = ((ModClassifieds) getActivity()).getCurrentUser();
            /*** USER */
            String olduser = savedInstanceState.getString("user");
            if (olduser != null)
            {
                ObjectMapper mapper = new ObjectMapper();
                Log.d(TAG, "user:  loading old user");
                try
                {
                    User tempuser = mapper.readValue(olduser, User.class);
                    user.setCsp(tempuser.getCsp());
                    user.setMaster(tempuser.getMaster());
                    user.setEmail(tempuser.getEmail());
                    user.setId(tempuser.getId());
                    user.setLoggedIn(tempuser.isLoggedIn());
                    user.setPassword(tempuser.getPassword());
                    user.setUsername(tempuser.getUsername());

                } catch (JsonParseException e)
                {
                    e.printStackTrace();
                } catch (JsonMappingException e)
                {
                    e.printStackTrace();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            } else
            {
                Log.d(TAG,
                        "user:  NOT loading old user --> (the Bundle user was null)");
            }
            user.log();

            /* Flipper */
            int saveFlip = savedInstanceState.getInt("flippermyads", -1);
            if (saveFlip > -1)
            {
                flippermyads.setDisplayedChild(saveFlip);
                Log.e(TAG, "HOORAY, flipping cause of saved state");
            } else
            {
                Log.e(TAG, "got a Bundle, but no flippermyads inside");
            }

        }

    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.e(TAG, "onResume, mid=" + mid);
    }

    @Override
    public void onConfig()
    {
        Log.e(TAG, "load, mid=" + mid);

        user = ((ModClassifieds) getActivity()).getCurrentUser();
        csp = ((ModClassifieds) getActivity()).getCsp();

        if (!user.isLoggedIn())
        {
            flippermyads.setDisplayedChild(FLIPPER_LOGIN);
        } else
        {
            flippermyads.setDisplayedChild(FLIPPER_MYADS_MY_ADS);
            Message.obtain(getMyAdsHandler, 1, 0, 0).sendToTarget();
        }

        // Do async load of categories
        String furl = baseURL + "?cmd=getCategories&mlist=" + csp.getCsp();
        new fetchCategoriesInBackground().execute(new String[] { furl });
    }

    @Override
    public void onPause()
    {
        Log.e(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onStop()
    {
        Log.e(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroyView()
    {
        Log.e(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        Log.e(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        Log.e(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saves which fragment this is and the flipper child. It also saves the user as JSON when
        // the user has an email. onActivityCreated reads the flippermyads and user keys back.
        super.onSaveInstanceState(savedInstanceState);
        Log.e(TAG, "onSaveInstanceState");
        savedInstanceState.putString("fragment", "myads");
        savedInstanceState.putInt("flippermyads",
                flippermyads.getDisplayedChild());

        if (user.getEmail() == null)
        {
            // No user is logged in, don't save anything
        } else
        {
            // Save the user

            try
            {
                // Jackson writes the user through a generator into a StringWriter, and the
                // resulting string goes in the Bundle under user.
                StringWriter sw = new StringWriter();
                ObjectMapper mapper = new ObjectMapper();
                MappingJsonFactory jsonFactory = new MappingJsonFactory();
                JsonGenerator jsonGenerator;
                jsonGenerator = jsonFactory.createJsonGenerator(sw);
                mapper.writeValue(jsonGenerator, user);
                savedInstanceState.putString("user", sw.toString());
                Log.d(TAG, "Saving 555 the user object");
                sw.close();
            } catch (JsonGenerationException e)
            {
                e.printStackTrace();
            } catch (JsonMappingException e)
            {
                e.printStackTrace();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        Log.i(TAG, "setUserVisibleHint, isVisibleToUser=" + isVisibleToUser);
        Log.i(TAG, "setUserVisibleHint, this.isVisible()=" + this.isVisible());

        // Acts only when the fragment is shown and becoming visible while still on the login page.
        // A login completed elsewhere then switches it to the list and starts a fetch.
        if (this.isVisible())
        {
            // we check that the fragment is becoming visible
            if (isVisibleToUser)
            {
                if ((user != null) && (flippermyads.getDisplayedChild() == FLIPPER_LOGIN))
                {
                    // we are supposed in login screen
                    if (user.isLoggedIn())
                    {
                        // fetch the ads now that the user is logged in
                        Log.d(TAG,
                                "WooHoo!  You were logged in to fetching myads");
                        flippermyads.setDisplayedChild(FLIPPER_MYADS_MY_ADS);

                        Message.obtain(getMyAdsHandler, 1, 0, 0)
                                .sendToTarget();
                    }
                }
            } else
            {
                // fragment no longer visible
                Log.d(TAG, "Not visible anymore  .");

            }
        }
    }

    public void activate(String cmd)
    {
        Log.i("** ModClassifiedsMyAds **", "activate, mid=" + mid);

        // cmd post opens the category chooser first. In either case a logged-out user gets the
        // login dialog, whose success handler fetches ads, and a logged-in user fetches now.
        if (cmd.equals("post"))
        {
            // Show the category chooser instead of the already posted ads
            flippermyads.setInAnimation(s_in);
            flippermyads.setOutAnimation(s_out);
            flippermyads.setDisplayedChild(FLIPPER_MYADS_POST_CATEGORY);
            getTempFile(getActivity()).delete();
            commandButton.setVisibility(View.INVISIBLE);
            backbutton.setVisibility(View.VISIBLE);
        }

        if (!user.isLoggedIn())
        {
            ClassifiedsLoginDialog dialog = new ClassifiedsLoginDialog(
                    getActivity(), getMyAdsHandler, failureHandler, null, user,
                    csp);
            dialog.setBaseURL(baseURL);
            dialog.show();
        } else
        {
            Message.obtain(getMyAdsHandler, 1, 0, 0).sendToTarget();
        }

    }

    /**
     * Handles the result of the PayPal checkout that postDeluxeHandler started on the activity
     * with request code 99. Success records a deluxe run, cancel redraws the rows, failure shows a
     * toast, and every case returns to the ad list.
     */
    public void onPaypalResult(int requestCode, int resultCode, Intent data)
    {

        switch (resultCode)
        {
        case Activity.RESULT_OK:
            // The payment succeeded
            String payKey = data
                    .getStringExtra("com.paypal.android.PAY_KEY");
            Log.e(TAG, "PAYPAL Activity.RESULT_OK = " + payKey);
            // Set Deluxe in server and in memory
            String transactionid = data
                    .getStringExtra("com.paypal.android.PAY_KEY");
            if (transactionid == null)
            {
                transactionid = "";
            }

            // Example: the national option gives cost 4.99 and reference national, so the query
            // ends csp=99&cost=4.99&duration=-1&reference=national plus the pay key. The local run
            // for 99 is inserted at once, so the row shows deluxe before the reply arrives.
            BigDecimal cost = paypalPayment.getSubtotal();
            String furl = baseURL + "?cmd=setRun&run=1&anum="
                    + classified.getAnum() + "&csp=99&cost=" + cost
                    + "&duration=-1&reference=" + classified.getDeluxetype()
                    + "&transactionid=" + transactionid;
            Log.i(TAG, "setRun furl=" + furl);
            classified.insertRun(99, "");
            new setRunInBackground().execute(new String[] { furl });
            break;
        case Activity.RESULT_CANCELED:
            Log.e(TAG, "PAYPAL RESULT_CANCELED = ");
            // The payment was canceled by the user: the rows show the ads' real state
            classifieds_adapter.notifyDataSetChanged();
            break;
        case 2:
            // The payment failed
            data.getStringExtra("com.paypal.android.ERROR_ID");
            String errorMessage = data
                    .getStringExtra("com.paypal.android.ERROR_MESSAGE");
            Log.e(TAG, "PAYPAL RESULT_FAILURE = ");
            Toast msg = Toast.makeText(getActivity(), "Paypal Payment failed: "
                    + errorMessage, Toast.LENGTH_LONG);
            // The toast is centred, with its default offsets halved.
            msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2,
                    msg.getYOffset() / 2);
            msg.show();
            break;
        default:
            break;
        }
        // Every result code, including unknown ones, ends on the ad list with the back animation.
        flippermyads.setInAnimation(b_in);
        flippermyads.setOutAnimation(b_out);
        flippermyads.setDisplayedChild(FLIPPER_MYADS_MY_ADS);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        Log.e(TAG, "In activity result requestCode=" + requestCode);
        System.gc();
        // Only TAKE_PHOTO_CODE is handled. When a content address comes back, its bytes are copied
        // into the temp file; when none comes back, the file already at getTempFile is decoded as
        // it is. The decoded bitmap becomes the thumbnail, and postAdBackground later uploads the
        // same file.
        switch (requestCode)
        {
        case TAKE_PHOTO_CODE:
            File file = getTempFile(getActivity());
            Bitmap captureBmp;

            try
            {
                if (data != null && data.getData() != null)
                {
                    // A gallery picker hands back the picked picture's address
                    InputStream picked = getActivity().getContentResolver()
                            .openInputStream(data.getData());
                    byte[] bytes = FetchURL.getBytesFromInputStream(picked);
                    picked.close();
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(bytes);
                    out.close();
                }
                captureBmp = decodeFile(file);

                ImageView thumb = (ImageView) mainView
                        .findViewById(R.id.picthumbnail);
                thumb.setVisibility(View.VISIBLE);
                thumb.setImageBitmap(captureBmp);
            } catch (Exception e1)
            {
                e1.printStackTrace();
            }

            break;
        }
    }

    /**
     * Decodes f in two passes: bounds first, then with a power-of-two inSampleSize that keeps both
     * sides at least 700 pixels. Example: 3000 by 2000 gives scale 2, because halving again would
     * give 750 and 500, and 500 is under 700. The bitmap is then 1500 by 1000. Returns null if
     * reading fails.
     */
    private Bitmap decodeFile(File f)
    {
        Bitmap bitmap = null;
        try
        {
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream in = new FileInputStream(f);
            BitmapFactory.decodeStream(in, null, o);
            in.close();

            // The new size we want to scale to
            final int REQUIRED_SIZE = 700;

            // Find the correct scale value. It should be the power of 2.
            int scale = 1;
            // Doubling stops as soon as one more halving would take either side under 700.
            while (o.outWidth / scale / 2 >= REQUIRED_SIZE
                    && o.outHeight / scale / 2 >= REQUIRED_SIZE)
                scale *= 2;

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            in = new FileInputStream(f);
            bitmap = BitmapFactory.decodeStream(in, null, o2);
            in.close();

        } catch (IOException e)
        {
        }
        return bitmap;
    }

    /******************* Handlers **********************/

    protected Handler getMyAdsHandler = new Handler()
    {
        // Any message starts a fresh my-ads fetch, and only what is logged. Login dialogs and
        // buttons post here, so the AsyncTask is always started from the main thread.
        public void handleMessage(Message msg)
        {
            Log.d(TAG, "getMyAdsHandler start with msg.what=" + msg.what);
            // Fetch the url
            new fetchAdsBackground().execute(new String[] { getMyAdsUrl() });

        }
    };

    protected Handler failureHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            Log.e(TAG, "failureHandler=");
            // A failed login shows the login page.
            flippermyads.setDisplayedChild(FLIPPER_LOGIN);
        }
    };

    protected Handler loginSuccessHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            Log.e(TAG, "failureHandler=");
            // After a login the list page is shown and a fetch is queued.
            flippermyads.setDisplayedChild(FLIPPER_MYADS_MY_ADS);
            Message.obtain(getMyAdsHandler, 1, 0, 0).sendToTarget();
        }
    };

    protected Handler commandBarHandler = new Handler()
    {
        // what 2 views the ad at row arg1 and what 1 deletes it. An arg1 of -1 is ignored.
        public void handleMessage(Message msg)
        {
            Log.d(TAG, "deleteHandler start with msg.what=" + msg.what);
            if (msg.arg1 > -1)
            {
                final int position = msg.arg1;
                craigsAd = new craigslistpost();

                switch (msg.what)
                {
                case 2:
                    // View the ad
                    Log.d(TAG, "Click on item " + position + " id=");
                    WebView wv = (WebView) mainView.findViewById(R.id.adwebview);
                    wv.clearView();
                    wv.getSettings().setJavaScriptEnabled(true);
                    wv.getSettings().setBuiltInZoomControls(true);
                    backbutton.setVisibility(View.VISIBLE);

                    // Viewing replaces the back button's listener with one that returns to the
                    // list from any page except the list itself.
                    backbutton.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            System.out.println("CLICK back ");
                            flippermyads.setInAnimation(b_in);
                            flippermyads.setOutAnimation(b_out);
                            switch (flippermyads.getDisplayedChild())
                            {
                            case FLIPPER_MYADS_MY_ADS:
                                break;
                            case FLIPPER_VIEW_AD:
                                flippermyads
                                        .setDisplayedChild(FLIPPER_MYADS_MY_ADS);
                                backbutton.setVisibility(View.INVISIBLE);
                                commandButton.setVisibility(View.VISIBLE);
                                break;
                            default:
                                flippermyads
                                        .setDisplayedChild(FLIPPER_MYADS_MY_ADS);
                                backbutton.setVisibility(View.INVISIBLE);
                                commandButton.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                    flippermyads.setInAnimation(s_in);
                    flippermyads.setOutAnimation(s_out);
                    flippermyads.setDisplayedChild(FLIPPER_VIEW_AD);
                    // ms.fetch() runs before the HTML is read. The ad is then kept as adbutton's
                    // tag for the ad and info buttons.
                    Classified ms = classifieds_adapter
                            .getItem(position);

                    wv.setWebViewClient(new WebViewClient()
                    {
                        @Override
                        public void onPageFinished(WebView view, String url)
                        {
                            Log.i("ClassifiedBrowse", "Page Finished Loading");
                            CookieSyncManager.getInstance().sync();
                        }
                    });

                    ms.fetch();
                    wv.loadDataWithBaseURL("http://content.example", ms.getHtml(),
                            "text/html", "utf-8", "");
                    Button bv = (Button) mainView.findViewById(R.id.adbutton);
                    bv.setTag(ms);
                    break;
                case 1:
                    // Delete the ad
                    classified = classifieds_adapter.getItem(msg.arg1);
                    if (classified.isRunning())
                    {
                        AlertDialog.Builder runningBuilder = new AlertDialog.Builder(
                                getActivity());
                        runningBuilder.setMessage(
                                "You cannot delete a classified that is running.")
                                .setCancelable(false)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(
                                                    DialogInterface dialog, int id)
                                            {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog runningAlert = runningBuilder.create();
                        runningAlert.show();
                        break;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getActivity());
                    builder.setMessage(
                            "Delete is permanent.  Please Confirm that you no longer want this ad")
                            .setCancelable(false)
                            .setPositiveButton("Delete",
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(
                                                DialogInterface dialog, int id)
                                        {
                                            dialog.cancel();
                                            String furl = baseURL
                                                    + "?cmd=deleteAd&anum="
                                                    + classified.getAnum();

                                            Log.i(TAG, "deleteAd furl=" + furl);
                                            new deleteAdInBackground()
                                                    .execute(new String[] { furl });
                                            // The row is removed locally at once, without waiting
                                            // for deleteAdInBackground, whose reply is not read.
                                            classifieds_adapter
                                                    .removeItem(position);
                                        }
                                    })
                            .setNegativeButton("Cancel",
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(
                                                DialogInterface dialog, int id)
                                        {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    break;
                default:

                }
            }
        }
    };

    /**
     * Show the deluxe payment page with a PayPal button for the clicked ad
     */
    protected Handler postDeluxeHandler = new Handler()
    {
        // Shows the deluxe page for row arg1 with a fresh PayPal checkout button. Only arg1 is
        // read, so unchecking the box opens the same page. Price and deluxe type are taken from
        // the radio group when the button is pressed, not when the page opens.
        public void handleMessage(Message msg)
        {
            Log.d(TAG, "postDeluxeHandler start");
            if (msg.arg1 > -1)
            {
                Log.d(TAG, "postDeluxeHandler, position = " + msg.arg1
                        + " arg2=" + msg.arg2);
                classified = classifieds_adapter
                        .getItem(msg.arg1);

                // The button is rebuilt each time and replaces whatever the paybutton layout held.
                final CheckoutButton launchPayPalButton = ppObj
                        .getCheckoutButton(getActivity(), 2, 0);

                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params2.bottomMargin = 10;
                launchPayPalButton.setLayoutParams(params2);
                launchPayPalButton.setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        Log.i(TAG,
                                "launchPayPalButton.setOnClickListener");

                        paypalPayment = new PayPalPayment();
                        RadioGroup radioGroup = (RadioGroup) mainView
                                .findViewById(R.id.deluxeradiogroup);
                        int checkedRadioButton = radioGroup
                                .getCheckedRadioButtonId();

                        // 0.99 with an empty deluxe type applies when none of the three listed
                        // radio buttons is checked. The 150, national and world options cost 1.99,
                        // 4.99 and 9.99.
                        paypalPayment.setSubtotal(BigDecimal.valueOf(0.99));
                        classified.setDeluxetype("");
                        // check which radio button was clicked
                        if (checkedRadioButton == R.id.deluxe150cb)
                        {
                            paypalPayment.setSubtotal(BigDecimal.valueOf(1.99));
                            classified.setDeluxetype("150");
                        } else if (checkedRadioButton == R.id.deluxenationalcb)
                        {
                            paypalPayment.setSubtotal(BigDecimal.valueOf(4.99));
                            classified.setDeluxetype("national");
                        } else if (checkedRadioButton == R.id.deluxeworldcb)
                        {
                            paypalPayment.setSubtotal(BigDecimal.valueOf(9.99));
                            classified.setDeluxetype("world");
                        }
                        paypalPayment.setCurrencyType("USD");
                        paypalPayment.setRecipient(PAYPAL_ACCOUNT);
                        paypalPayment.setMerchantName("Example Merchant");

                        Intent paypalIntent = PayPal.getInstance().checkout(
                                paypalPayment, getActivity());
                        // The activity, not this fragment, starts checkout with code 99. The
                        // result arrives through onPaypalResult.
                        getActivity().startActivityForResult(paypalIntent, 99);
                    }
                });

                RelativeLayout layout = (RelativeLayout) mainView
                        .findViewById(R.id.paybutton);
                layout.removeAllViews();
                layout.addView(launchPayPalButton);

                commandButton.setVisibility(View.GONE);
                backbutton.setVisibility(View.VISIBLE);
                flippermyads.setInAnimation(s_in);
                flippermyads.setOutAnimation(s_out);
                flippermyads.setDisplayedChild(FLIPPER_DELUXE);
            }
        }
    };

    /**
     * Handle a click on the craigslist checkbox
     */
    protected Handler craigslistHandler = new Handler()
    {
        // CLPOST fetches the ad's Craigslist fields and CLDELETE opens the manage page for its
        // Craigslist number. CLCHECKLOGIN loads the login page and stores arg2 as the follow-up.
        // CLDOLOGIN asks for credentials, CLPOST2 loads the posting page, and CLMESSAGE shows
        // msg.obj. An arg1 of -1 is ignored.
        public void handleMessage(Message msg)
        {
            Log.d(TAG, "postCraigsListHandler start with msg.what=" + msg.what);
            if (msg.arg1 > -1)
            {
                switch (msg.what)
                {
                case CLPOST:
                    craigsAd = new craigslistpost();
                    classified = classifieds_adapter
                            .getItem(msg.arg1);
                    // -1 stops a later login page from dispatching this step again.
                    clNextHandler = -1;

                    String furl = baseURL + "?cmd=getcraigslist&anum="
                            + classified.getAnum();
                    Log.i(TAG, "getcraigslist furl=" + furl);
                    // The reply fills craigsAd in getCLAdInBackground, which sends CLPOST2 only
                    // when it gets a Craigslist category number above 0.
                    new getCLAdInBackground().execute(new String[] { furl });

                    break;
                case CLDELETE:
                    String clanum = "";
                    Log.e(TAG, "Made it to CLDELETE!");
                    clNextHandler = -1;
                    clPosition = msg.arg1;
                    craigsAd.setCmd("delete");
                    StringWriter sw = craigsAd.Json();
                    // The script is built before the page loads, so the manage page gets the
                    // delete command when it finishes.
                    craigsAd_js = "var craigsAd =  \n" + sw + ";"
                            + craigslist;
                    try
                    {
                        classified = classifieds_adapter
                                .getItem(msg.arg1);
                        // The Craigslist ad number is the reference on the ad's run 15. If the
                        // lookup fails or the reference has fewer than two characters, the step
                        // ends with nothing loaded.
                        clanum = classified.getRun(15)
                                .getReference();
                    } catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }
                    if ((clanum == null) || (clanum.length() < 2))
                    {
                        Log.e(TAG,
                                "No CL ad number, so not doing anything");
                        return;
                    }

                    String urld = "https://post.craigslist.org/manage/"
                            + clanum;
                    Log.e(TAG, " CLDELETE url=" + urld);
                    wvcl.loadUrl(urld);
                    break;
                case CLCHECKLOGIN:
                    Log.e(TAG, "Made it to CLCHECKLOGIN! (next handler is "
                            + msg.arg2);
                    // Example: checking the Craigslist box sends CLCHECKLOGIN with arg1 = row and
                    // arg2 = CLPOST. Once clResult sees a logged-in login page, it sends CLPOST
                    // for clPosition.
                    clNextHandler = msg.arg2;
                    clPosition = msg.arg1;
                    craigsAd.setCmd("checklogin");
                    sw = craigsAd.Json();
                    craigsAd_js = "var craigsAd =  \n" + sw + ";"
                            + craigslist;
                    String url = "https://accounts.craigslist.org/login";
                    wvcl.loadUrl(url);
                    break;
                case CLDOLOGIN:
                    // Keeps the checklogin command in the script and asks for credentials.
                    // cl_login puts them in the login address, so the page that follows is checked
                    // again by the same script.
                    craigsAd.setCmd("checklogin");
                    sw = craigsAd.Json();
                    craigsAd_js = "var craigsAd =  \n" + sw + ";"
                            + craigslist;
                    LayoutInflater inflaterlogin = (LayoutInflater) getActivity()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View layout1 = inflaterlogin.inflate(
                            R.layout.modclassifieds_cllogin,
                            (ViewGroup) getActivity().findViewById(
                                    R.layout.modclassifiedsmyads));
                    final EditText text = (EditText) layout1
                            .findViewById(R.id.email_edit);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            getActivity());
                    alertDialogBuilder.setView(layout1);
                    final AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            Log.d("Bing", "setOnCancelListener");
                        }
                    });
                    Button cl_login = (Button) layout1
                            .findViewById(R.id.cl_login);
                    cl_login.setOnClickListener(new OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            EditText edittext = (EditText) layout1
                                    .findViewById(R.id.email_edit);
                            clUsername = edittext.getText().toString();
                            edittext = (EditText) layout1
                                    .findViewById(R.id.password_edit);
                            clPassword = edittext.getText().toString();
                            String url = "https://accounts.craigslist.org/login?loginType=L&step=confirmation&inputEmailHandle="
                                    + Uri.encode(clUsername)
                                    + "&inputPassword="
                                    + Uri.encode(clPassword);
                            Log.d("**loginCraigs**", "login as " + clUsername);
                            wvcl.loadUrl(url);

                            alertDialog.dismiss();

                        }
                    });
                    alertDialog.show();
                    break;
                case CLPOST2:
                    // Adds the ad's liner and price and the user's email to the fields that
                    // getCLAdInBackground filled, sets cmd to post, and starts at the posting
                    // site. clResult then follows the pages the script reports.
                    craigsAd.setLiner(classified.getLiner());
                    craigsAd.setPrice(classified.getPrice());
                    craigsAd.setEmail(user.getEmail());
                    craigsAd.setPlatform("droid");
                    craigsAd.setSubarea("");
                    craigsAd.setCmd("post");
                    sw = craigsAd.Json();
                    craigsAd_js = " ";
                    craigsAd_js += "var craigsAd =  \n" + sw + ";";
                    Log.d(TAG, craigsAd_js);

                    craigsAd_js += craigslist;
                    clposturl = "https://post.craigslist.org";
                    Log.d("CL Post", "CL here1 postURL=" + clposturl);
                    wvcl.loadUrl(clposturl);
                    break;
                case CLMESSAGE:
                    // Shows msg.obj. OK dismisses the popup and redraws the rows, so the
                    // checkboxes match the runs recorded so far.
                    String mymessage = (String) msg.obj;
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getActivity());
                    builder.setMessage(mymessage)
                            .setCancelable(false)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(
                                                DialogInterface dialog, int id)
                                        {
                                            dialog.dismiss();
                                            Message.obtain(showPopup, 0, 0, 0)
                                                    .sendToTarget();
                                            classifieds_adapter
                                                    .notifyDataSetChanged();

                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    break;
                default:

                }
            }
        }
    };

    /**
     * Turn the EvvoDor run of the clicked ad on or off
     */
    protected Handler postEvvoDorHandler = new Handler()
    {
        // arg2 1 turns on the run for csp's id and 0 turns it off. The local run list changes
        // before the server answers, and setRunInBackground then replaces the entry with the
        // server's copy.
        public void handleMessage(Message msg)
        {
            Log.d(TAG, "postEvvoDorHandler start");

            if (msg.arg1 > -1)
            {
                Log.d(TAG, "postEvvoDorHandler, position = " + msg.arg1
                        + " arg2=" + msg.arg2);
                classified = classifieds_adapter
                        .getItem(msg.arg1);
                String furl = baseURL + "?cmd=setRun&run=" + msg.arg2 + "&anum="
                        + classified.getAnum() + "&csp=" + csp.getCsp();
                new setRunInBackground().execute(new String[] { furl });
                if (msg.arg2 == 0)
                {
                    classified.deleteRun(csp.getCsp());
                } else
                {
                    classified.insertRun(csp.getCsp(), "");
                }
            }
        }
    };

    /**
     * what -1 leaves the popup, 0 dismisses it and returns, and any other value shows it if
     * hidden. arg1 is the progress unless it is -1. arg2 -1 leaves the web view, 0 collapses it if
     * open, and other values expand it if closed, each over one second. Example: checking a
     * Craigslist box sends (1, 5, 0), which shows the popup, sets progress 5 and collapses the
     * view.
     */
    final Handler showPopup = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Log.d(TAG, "Popup handler, msg.what=" + msg.what);

            if (msg.what != -1)
            {
                if (msg.what == 0)
                {
                    Popup.dismiss();
                    return;
                } else
                {
                    if (!Popup.isShowing())
                    {
                        Log.d(TAG, "Popup should show right now.");
                        Popup.showAtLocation(
                                (View) mainView.findViewById(R.id.myadsmainpage),
                                Gravity.CENTER, 0, 0);
                    }
                }
            }
            if (msg.arg1 != -1)
            {
                craigsProgressBar.setProgress(msg.arg1);
            }
            if (msg.arg2 != -1)
            {
                if (msg.arg2 == 0)
                {
                    // The height checks keep an animation from running on a web view that is
                    // already collapsed or already open.
                    if (wvcl.getHeight() > 0)
                    {
                        animation = new DropDownAnim(wvcl, heightClWebView,
                                false);
                        animation.setDuration(1000);
                        wvcl.startAnimation(animation);
                    }
                } else
                {
                    if (wvcl.getHeight() == 0)
                    {
                        animation = new DropDownAnim(wvcl, heightClWebView, true);
                        animation.setDuration(1000);
                        wvcl.startAnimation(animation);
                    }
                }
            }

        }
    };

    /**
     * Runs on the main thread and acts on the two page checks. CLLOGINOK shows the Craigslist web
     * view page and loads the posting site. CLPOSTOK logs in again with the saved credentials.
     */
    Handler clStepHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {

            String url = "";
            Log.v("HERE", "clStepHandler handleMessage fired");

            switch (msg.what)
            {

            case CLLOGINOK:

                flippermyads.setInAnimation(s_in);
                flippermyads.setOutAnimation(s_out);
                flippermyads.setDisplayedChild(FLIPPER_MYADS_CL_WEBVIEW);
                backbutton.setVisibility(View.VISIBLE);

                clposturl = "https://post.craigslist.org";
                Log.d("CL Post", "CL here1 postURL=" + clposturl);
                wvcl.loadUrl(clposturl);
                break;
            case CLPOSTOK:

                url = "https://accounts.craigslist.org/login?loginType=L&step=confirmation&inputEmailHandle="
                        + Uri.encode(clUsername)
                        + "&inputPassword="
                        + Uri.encode(clPassword);
                Log.d("CL Post", "CL login as " + clUsername);
                wvcl.loadUrl(url);
                flippermyads.setInAnimation(s_in);
                flippermyads.setOutAnimation(s_out);
                flippermyads.setDisplayedChild(7);
                backbutton.setVisibility(View.VISIBLE);
                break;
            }

        }
    };

    /******************* Random Helper Functions **********************/

    private String getMyAdsUrl()
    {
        // The email is URI-encoded, csp and master come from user and csp, and dv is the device
        // id. The password is not in the address; fetchAdsBackground posts it.
        String url = baseURL + "?cmd=MyAds&email=" + Uri.encode(user.getEmail())
                + "&csp=" + user.getCsp()
                + "&master=" + csp.getMaster() + "&dv=" + dv;
        Log.d(TAG, "getMyAdsUrl for email=" + user.getEmail());
        return url;
    }

    /**
     * Posts the my-ads query and replaces myAds with the parsed reply. If parsing fails the old
     * myAds stays, but the rows are redrawn either way.
     */
    private class fetchAdsBackground extends AsyncTask<String, Void, Void>
    {
        String result;

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Void doInBackground(String... urls)
        {
            // The password goes in the posted form, not in the address
            result = FetchURL.post(urls[0], "password", user.getPassword());
            Log.i("**  fetchAds**", "fetched my ads");
            return null;
        }

        protected void onProgressUpdate(Integer... progress)
        {
        }

        @Override
        protected void onPostExecute(Void unused)
        {
            try
            {
                try
                {
                    ObjectMapper mapper = new ObjectMapper();
                    Log.e(TAG, result);
                    myAds = mapper.readValue(result, MyAds.class);
                } catch (JsonParseException e)
                {
                    e.printStackTrace();
                } catch (JsonMappingException e)
                {
                    e.printStackTrace();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }

                // ClassifiedsAdapter reads myAds on every call, so assigning the new object and
                // notifying is all the list needs.
                classifieds_adapter.notifyDataSetChanged();
            } catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    /*** SET RUN */
    private class setRunInBackground extends AsyncTask<String, Void, String>
    {
        /**
         * Sends a setRun query and merges the updated Classified from the reply into myAds by
         * anum. Checkbox states and expiry texts then come from the server rather than from the
         * local change.
         */
        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected String doInBackground(String... url)
        {
            Log.d("**  setRunInBackground**", "URL = " + url[0]);
            return FetchURL.get(url[0]);
        }

        protected void onProgressUpdate(Integer... progress)
        {
        }

        @Override
        protected void onPostExecute(final String result)
        {
            try
            {
                ObjectMapper mapper = new ObjectMapper();
                Log.d(TAG, result);
                Classified cls = mapper.readValue(result,
                        Classified.class);
                Log.d(TAG, "cls.getAnum=" + cls.getAnum());

                // Every entry with the same anum is replaced. If none matches, the list is
                // unchanged.
                for (int x = 0; x < myAds.getMyAds().size(); x++)
                {
                    if (myAds.getMyAds().get(x).getAnum() == cls.getAnum())
                    {
                        myAds.getMyAds().set(x, cls);
                    }
                }

                classifieds_adapter.notifyDataSetChanged();

            } catch (JsonParseException e)
            {
                e.printStackTrace();
            } catch (JsonMappingException e)
            {
                e.printStackTrace();
            } catch (IOException e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * Gets the ad's Craigslist fields from the server. Missing keys fall back to the defaults
     * given. If clcat is not above 0, the flow stops here with only a log line.
     */
    private class getCLAdInBackground extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected String doInBackground(String... url)
        {
            Log.d("**  getCLAdInBackground**", "URL = " + url[0]);
            return FetchURL.get(url[0]);
        }

        protected void onProgressUpdate(Integer... progress)
        {
        }

        @Override
        protected void onPostExecute(final String result)
        {
            Log.d("**  getCLAdInBackground**", "result = " + result);

            try
            {
                JSONObject postJson = new JSONObject(result);
                craigsAd.setMoreinfo(postJson.optString("postHTML", ""));
                craigsAd.setCltype(postJson.optString("cltype", "fs"));
                craigsAd.setClcat(postJson.optInt("clcat", 0));
                craigsAd.setArea(postJson.optInt("clpostarea", 7));
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            Log.d("**  getCLAdInBackground**",
                    "craigsAd.getClcat() = " + craigsAd.getClcat());
            if (craigsAd.getClcat() > 0)
            {
                Message.obtain(craigslistHandler, CLPOST2, 0, 0, "")
                        .sendToTarget();
            } else
            {
                Log.e(TAG, "ERROR In CL JSON RESULT SENT WAS " + result);
            }
        }
    }

    /**** POST AD BACKGROUND ******/
    private class postAdBackground extends AsyncTask<String, Void, Void>
    {
        /**
         * Uploads the new ad as a multipart form through ClientHttpRequest, with the temp picture
         * under pictures[], while the activity's wait screen shows.
         */
        String result;

        @Override
        protected void onPreExecute()
        {
            // PLEASEWAIT in arg1 asks the activity's loadingScreenHandler for its wait screen.
            // CLEARWAIT in onPostExecute removes it.
            Message.obtain(
                    ((ModClassifieds) getActivity()).loadingScreenHandler, 0,
                    ModClassifieds.PLEASEWAIT, 0).sendToTarget();
        }

        @Override
        protected Void doInBackground(String... urls)
        {
            ClientHttpRequest cr;
            InputStream serverInput = null;
            try
            {
                cr = new ClientHttpRequest(new URL(baseURL));
                cr.postCookies();
                serverInput = cr.post(new Object[] { "cmd", "post", "liner",
                        classified.getLiner(), "csp", csp.getCsp(), "master",
                        csp.getMaster(), "path", classified.getPath(),
                        "email", user.getEmail(), "moreinfo",
                        classified.getHtml(), "price",
                        classified.getPrice(), "dv", "00", "thumbname",
                        "image.jpg", "pictures[]", getTempFile(getActivity()) });
            } catch (MalformedURLException e)
            {
                e.printStackTrace();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            Log.d(TAG, "server responded about to decode");
            result = FetchURL.convertStreamToString(serverInput);
            Log.d("**ClassifiedsPostAd**", "result=" + result);

            return null;
        }

        protected void onProgressUpdate(Integer... progress)
        {
        }

        @Override
        protected void onPostExecute(Void unused)
        {
            Log.d(TAG, "fetch ALL the ads again.");
            Message.obtain(
                    ((ModClassifieds) getActivity()).loadingScreenHandler, 0,
                    ModClassifieds.CLEARWAIT, 0).sendToTarget();
            // Only the length is checked, so any non-empty reply counts as success and leads to a
            // cleared list and a fresh fetch.
            if (result.length() == 0)
            {
                // No answer came back: the post did not go through
                Toast.makeText(getActivity(), "The ad could not be posted",
                        Toast.LENGTH_LONG).show();
                return;
            }
            classifieds_adapter.reset();
            // Fetch the url
            new fetchAdsBackground().execute(new String[] { getMyAdsUrl() });

        }
    }

    /***
     * delete ad
     */
    private class deleteAdInBackground extends AsyncTask<String, Void, String>
    {
        /**
         * Sends deleteAd. The row was already removed when the dialog was confirmed, and the reply
         * is ignored.
         */
        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected String doInBackground(String... url)
        {
            Log.d("**  deleteAdInBackground**", "URL = " + url[0]);
            return FetchURL.get(url[0]);
        }

        protected void onProgressUpdate(Integer... progress)
        {
        }

        @Override
        protected void onPostExecute(final String result)
        {
        }
    }

    /**
     * Reads the stream to the end in 1024-byte chunks and returns it decoded with the platform
     * default charset. On an IOException it returns whatever was read so far.
     */
    private String readTextFile(InputStream inputStream)
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte buf[] = new byte[1024];
        int len;
        try
        {
            while ((len = inputStream.read(buf)) != -1)
            {
                outputStream.write(buf, 0, len);
            }
            outputStream.close();
            inputStream.close();
        } catch (IOException e)
        {
        }
        return outputStream.toString();
    }

    /**
     * Returns one shared file, image.jpg, in a folder named after the package on external storage.
     * The picker writes it, onActivityResult decodes it and postAdBackground uploads it. The
     * folder is created if it is missing.
     */
    private File getTempFile(Context context)
    {
        final File path = new File(Environment.getExternalStorageDirectory(),
                context.getPackageName());
        if (!path.exists())
        {
            path.mkdir();
        }
        return new File(path, "image.jpg");
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setMid(String mid)
    {
        this.mid = mid;
    }

    /***********************
     * Fetch the post categories in the background
     */
    private class fetchCategoriesInBackground extends AsyncTask<String, Void, Void>
    {
        /**
         * Loads the category tree from the first site in the reply. Level defaults to 1, and only
         * level-1 categories start visible. setVisible then builds the list and setHasChildren
         * marks the parents. A reply that fails to parse leaves the adapter empty after its reset.
         */
        String result;

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Void doInBackground(String... urls)
        {
            Log.d("**  fetchCraigsListInBackground**", "URL = " + urls[0]);
            Log.d(TAG, "fetchCategories URL is " + urls[0]);
            result = FetchURL.get(urls[0]);
            Log.i(TAG, "fetchCategories at " + urls[0]);
            Log.i(TAG, result);

            return null;
        }

        protected void onProgressUpdate(Integer... progress)
        {
        }

        @Override
        protected void onPostExecute(Void unused)
        {
            category_adapter.reset();
            try
            {
                // Create a JSON array object from the string result
                JSONObject parent = new JSONObject(result);
                JSONArray sites = parent.getJSONArray("sites");
                JSONObject site = sites.getJSONObject(0);
                JSONArray cats = site.getJSONArray("categories");
                Log.i("Classifieds ==", "name = " + site.optString("name", "none"));

                for (int x = 0; x < cats.length(); x++)
                {
                    JSONObject categoryJson = cats.getJSONObject(x);
                    Category ms = new Category();
                    ms.setName(categoryJson.optString("name"));
                    ms.setPath(categoryJson.optString("path"));
                    ms.setCmd(categoryJson.optString("cmd"));
                    ms.setMaster(categoryJson.optInt("master"));
                    ms.setCsp(categoryJson.optInt("csp"));
                    ms.setCost(categoryJson.optDouble("cost", 0));
                    ms.setCanpost(categoryJson.optInt("canpost"));
                    int level = categoryJson.optInt("level", 1);
                    ms.setLevel(level);
                    if (level != 1)
                        ms.isVisible = false;
                    ms.isExpanded = false;
                    category_adapter.addItem(ms);
                }
                category_adapter.setVisible();
                category_adapter.setHasChildren();

            } catch (JSONException e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * Application id, payee account and environment passed to the PayPal library.
     */
    protected static final String PAYPAL_KEY = "YOUR_PAYPAL_APP_ID";
    protected static final String PAYPAL_ACCOUNT = "merchant@payments.example";
    protected static final int PAYPAL_ENV = 1;

    PayPalPayment paypalPayment;
    PayPal ppObj;

    /**
     * Child indexes of flippermyads. They must match the order of the children in the layout.
     */
    private static final int FLIPPER_MYADS_MY_ADS = 0;
    private static final int FLIPPER_VIEW_AD = 1;
    private static final int FLIPPER_DELUXE = 2;
    private static final int FLIPPER_MYADS_POST_CATEGORY = 3;
    private static final int FLIPPER_MYADS_POST_AD = 4;
    private static final int FLIPPER_MYADS_CL_WEBVIEW = 5;
    private static final int FLIPPER_LOGIN = 6;

    private static final int REGISTER_PHOTO_CODE = 2;
    private static final int TAKE_PHOTO_CODE = 1;

    /**
     * what codes for craigslistHandler. CLLOGINOK and CLPOSTOK belong to clStepHandler, so their
     * overlap with CLPOST does not clash, because each handler reads only its own codes.
     */
    private static final int CLPOST = 1;
    private static final int CLDELETE = 2;
    private static final int CLCHECKLOGIN = 3;
    private static final int CLDOLOGIN = 4;
    private static final int CLMESSAGE = 5;
    private static final int CLPOST2 = 6;
    private static final int CLLOGINOK = 0;
    private static final int CLPOSTOK = 1;

    /**** JAVASCRIPT ***/
    craigslistresponse clResponse;

    /**
     * Web view inside Popup that loads the Craigslist pages and runs the injected script.
     */
    WebView wvcl;
    String craigslist;
    /**
     * heightClWebView is the full height DropDownAnim opens wvcl to.
     */
    int screenWidth, screenHeight, heightClWebView;
    private PopupWindow Popup;

    /**
     * Keeps every category in items, in server order, and the on-screen subset in itemsVisible.
     * getCount, getItem, getView and isEnabled work on itemsVisible only. setHasChildren and
     * expand depend on a child's path starting with its parent's path and on the child following
     * the parent in items.
     */
    private class CategoryAdapter extends BaseAdapter
    {
        ArrayList<Category> items = new ArrayList<Category>();
        ArrayList<Category> itemsVisible = new ArrayList<Category>();
        Category ms = null;

        public CategoryAdapter(Context context, int textViewResourceId)
        {
        }

        /**
         * New lists replace the old ones, and the list view is not notified until setVisible runs.
         */
        public void reset()
        {
            items = new ArrayList<Category>();
            itemsVisible = new ArrayList<Category>();
        }

        public void addItem(Category item)
        {
            items.add(item);
        }

        /**
         * Rebuild the visible list, hiding everything below a hidden category
         */
        public void setVisible()
        {
            // Skips everything deeper than a hidden category. Example: A at level 1 shown, B at
            // level 2 hidden, C at level 3 shown and D at level 2 shown give A and D. B sets
            // lastLevel to 2, C is deeper and skipped, and D is at level 2, so it is checked
            // again.
            int lastLevel = 0;
            boolean lastVisible = true;
            itemsVisible = new ArrayList<Category>();
            for (int x = 0; x < items.size(); x++)
            {
                Category c = items.get(x);
                if (lastVisible || c.getLevel() <= lastLevel)
                {
                    if (c.isVisible)
                    {
                        itemsVisible.add(c);
                        lastVisible = true;
                    } else
                    {
                        lastVisible = false;
                        lastLevel = c.getLevel();
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * A category has children when the path after it starts with its path
         */
        public void setHasChildren()
        {
            // Walks from the end so each category is compared with the one after it. For example,
            // cars followed by cars/parts marks cars as having children. The last category is
            // compared with an empty path.
            String lastPath = "";
            for (int x = items.size() - 1; x > -1; x--)
            {
                Category c = items.get(x);
                if (lastPath.startsWith(c.getPath()))
                {
                    c.hasChildren = true;
                } else
                {
                    c.hasChildren = false;
                }
                lastPath = c.getPath();
            }
        }

        /**
         * Example: for cars at level 1, the level-2 items whose path starts with cars take cars's
         * isExpanded as their visibility and are set collapsed. Level-3 items are not touched, and
         * setVisible hides them under a hidden parent. For a leaf it changes nothing and returns
         * false.
         */
        public boolean expand(Category cat)
        {
            if (cat.hasChildren)
            {
                String path = cat.getPath();
                int level = cat.getLevel();
                boolean newValue = cat.isExpanded;
                Log.d(TAG, "Category Expand called, cat.isExpanded="
                        + cat.isExpanded + " getPath()=" + cat.getPath());
                for (int x = 0; x < items.size(); x++)
                {
                    Category c = items.get(x);
                    if (c.getLevel() != level && c.getPath().startsWith(path)
                            && c.getLevel() <= level + 1)
                    {
                        c.isVisible = newValue;
                        c.isExpanded = false;
                    }
                }
                notifyDataSetChanged();
                return true;
            }
            return false;
        }

        @Override
        public int getCount()
        {
            return itemsVisible.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                LayoutInflater vi = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.modclassifieds_categoryrow, null);
            }
            ms = itemsVisible.get(position);
            // Indents 20 pixels per level past 1, so level 3 gets 40.
            convertView.setPadding((ms.getLevel() - 1) * 20, 0, 0, 0);
            ImageView iv = (ImageView) convertView.findViewById(R.id.leader);
            if (iv != null)
            {
                // The arrow shows the expanded state. On leaves it is made invisible, which keeps
                // its space.
                if (ms.isExpanded)
                {
                    iv.setImageResource(R.drawable.arrow_down_green);
                } else
                {
                    iv.setImageResource(R.drawable.arrow_up_green);
                }
                if (ms.hasChildren)
                {
                    iv.setVisibility(View.VISIBLE);
                } else
                {
                    iv.setVisibility(View.INVISIBLE);
                }
            }
            TextView tt = (TextView) convertView.findViewById(R.id.toptext);
            if (tt != null)
            {
                tt.setText(ms.getName());
            }
            ((RelativeLayout) convertView.findViewById(R.id.readadsclickarea))
                    .setVisibility(View.GONE);
            return convertView;
        }

        @Override
        public Category getItem(int position)
        {
            return itemsVisible.get(position);
        }

        /**
         * Searches all items, hidden or not, for an exact path match, and returns null when none
         * matches. ClassifiedsAdapter uses it to find each ad's category.
         */
        public Category getItemPath(String path)
        {
            for (int x = 0; x < items.size(); x++)
            {
                if (items.get(x).getPath().equals(path))
                {
                    return items.get(x);
                }
            }
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        public boolean areAllItemsSelectable()
        {
            return false;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Rows with a cost above 0 cannot be clicked, so those categories cannot start a post
            // here. Cost is 0 when the server sends none.
            ms = itemsVisible.get(position);
            Log.d(TAG, "Canpost = " + ms.getCanpost() + " cost=" + ms.getCost());
            return !(ms.getCost() > 0.0);
        }
    }

    /**
     * Draws myAds.getMyAds() directly, so any code that changes that list or replaces myAds must
     * call notifyDataSetChanged. The row checkboxes map to runs: csp's id to craigsplus, 99 to
     * deluxe and 15 to Craigslist.
     */
    private class ClassifiedsAdapter extends BaseAdapter
    {
        Classified ms = null;
        private LayoutInflater inflater = null;
        private Activity activity;
        public ImageLoader imageLoader;

        public ClassifiedsAdapter(Context context, int textViewResourceId)
        {
            // context must be an Activity, or the cast throws.
            activity = (Activity) context;
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imageLoader = new ImageLoader(activity.getApplicationContext());
        }

        public void reset()
        {
            // Clears the shared myAds through its own reset.
            myAds.reset();
            notifyDataSetChanged();
        }

        public void addItem(Classified item)
        {
            myAds.getMyAds().add(item);
            notifyDataSetChanged();
        }

        public void removeItem(int position)
        {
            myAds.getMyAds().remove(position);
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return myAds.getMyAds().size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View vi = convertView;
            ViewHolder holder;
            // Listeners are attached once, when a row view is inflated, and read the row position
            // from the view's tag. The tag is rewritten on every bind, so a recycled view reports
            // the position it currently shows.
            if (convertView == null)
            {
                vi = inflater.inflate(R.layout.modclassifiedsmyads_classifiedrow, null);
                holder = new ViewHolder();
                holder.text = (TextView) vi.findViewById(R.id.linertext);
                holder.pricetext = (TextView) vi.findViewById(R.id.pricetext);
                holder.datetext = (TextView) vi.findViewById(R.id.datetext);
                holder.statustext = (TextView) vi.findViewById(R.id.adstatus);
                holder.image = (ImageView) vi.findViewById(R.id.icon);
                holder.craigsplus = (CheckBox) vi.findViewById(R.id.adconnectcb);
                holder.craigslist = (CheckBox) vi.findViewById(R.id.craigslistcb);
                holder.deluxe = (CheckBox) vi.findViewById(R.id.deluxecb);
                holder.deluxe_status = (TextView) vi.findViewById(R.id.deluxe_status);
                holder.deluxecbrow = (RelativeLayout) vi.findViewById(R.id.deluxecbrow);
                holder.craigslistcbrow = (RelativeLayout) vi
                        .findViewById(R.id.craigslistcbrow);
                holder.delete = (Button) vi.findViewById(R.id.delete);
                holder.viewad = (Button) vi.findViewById(R.id.viewad);
                holder.evvodor_status = (TextView) vi
                        .findViewById(R.id.evvodor_status);
                vi.setTag(holder);

                holder.deluxe.setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        int position = (Integer) v.getTag();
                        Log.d(TAG, "deluxe check position=" + position);
                        // isChecked is read after the click has toggled it. Both states open the
                        // deluxe page.
                        if (((CheckBox) v).isChecked())
                        {
                            Message.obtain(postDeluxeHandler, 0, position, 1)
                                    .sendToTarget();
                        } else
                        {
                            Message.obtain(postDeluxeHandler, 0, position, 0)
                                    .sendToTarget();
                        }
                    }
                });

                holder.craigslist.setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        int position = (Integer) v.getTag();
                        // Checking starts a login check that leads to a post, and shows the popup
                        // at progress 5 with the web view collapsed. Unchecking starts a login
                        // check that leads to a Craigslist delete.
                        if (((CheckBox) v).isChecked())
                        {
                            Log.d(TAG, "check position=" + position);
                            // Check the craigslist login, then post
                            Message.obtain(craigslistHandler, CLCHECKLOGIN,
                                    position, CLPOST).sendToTarget();
                            Message.obtain(showPopup, 1, 5, 0).sendToTarget();
                        } else
                        {
                            Log.d(TAG, "uncheck position=" + position);
                            // Check the craigslist login, then delete
                            Message.obtain(craigslistHandler, CLCHECKLOGIN,
                                    position, CLDELETE).sendToTarget();
                        }
                    }
                });

                holder.craigsplus.setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        int position = (Integer) v.getTag();
                        Log.d(TAG, "check position=" + position);
                        // Checked sends arg2 1 and unchecked sends 0, which postEvvoDorHandler
                        // uses as the run value.
                        if (((CheckBox) v).isChecked())
                        {
                            Message.obtain(postEvvoDorHandler, 0, position, 1)
                                    .sendToTarget();
                        } else
                        {
                            Message.obtain(postEvvoDorHandler, 0, position, 0)
                                    .sendToTarget();
                        }
                    }
                });

                holder.delete.setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        int position = (Integer) v.getTag();
                        Log.d(TAG, "delete position=" + position);
                        Message.obtain(commandBarHandler, 1, position, 0)
                                .sendToTarget();
                    }
                });

                holder.viewad.setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        int position = (Integer) v.getTag();
                        Log.d(TAG, "view position=" + position);
                        Message.obtain(commandBarHandler, 2, position, 0)
                                .sendToTarget();
                    }
                });
            } else
            {
                holder = (ViewHolder) vi.getTag();
            }

            ms = myAds.getMyAds().get(position);
            ms.Log();
            holder.text.setText(ms.getLiner());
            // A thumbnail address longer than 3 characters is set as the view's tag and loaded by
            // ImageLoader. Shorter ones show the noimage drawable.
            if (ms.getThumbsource().length() > 3)
            {
                holder.image.setTag(ms.getThumbsource());
                imageLoader.DisplayImage(ms.getThumbsource(), activity, holder.image);
            } else
            {
                holder.image.setImageResource(R.drawable.noimage);
            }

            Context c = getActivity().getApplicationContext();
            // The start time is in seconds, hence the multiply by 1000. The text stays relative
            // for up to a week.
            String s = (String) DateUtils.getRelativeDateTimeString(c,
                    ms.getStarttime() * 1000L, DateUtils.SECOND_IN_MILLIS,
                    DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
            holder.datetext.setText("Created: " + s);

            // A run for csp's id checks craigsplus and shows its end time as Expires text; no run
            // unchecks it and hides the text. Every bind sets the state, so recycled rows do not
            // keep another ad's checks.
            if (ms.isRunning(csp.getCsp()))
            {
                holder.craigsplus.setChecked(true);
                String s1 = (String) DateUtils.getRelativeTimeSpanString(
                        ms.getRun(csp.getCsp()).getEndtime() * 1000L,
                        System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE);
                holder.evvodor_status.setText("Expires: " + s1);
                holder.evvodor_status.setVisibility(View.VISIBLE);
            } else
            {
                holder.craigsplus.setChecked(false);
                holder.evvodor_status.setVisibility(View.GONE);
            }

            // Run 99 is the deluxe run that onPaypalResult records.
            if (ms.isRunning(99))
            {
                Log.d(TAG, "99 is checked");
                holder.deluxe.setChecked(true);
                String s1 = (String) DateUtils.getRelativeTimeSpanString(
                        ms.getRun(99).getEndtime() * 1000L,
                        System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE);
                holder.deluxe_status.setText("Expires: " + s1);
                holder.deluxe_status.setVisibility(View.VISIBLE);
            } else
            {
                Log.d(TAG, "99 unchecked");
                holder.deluxe.setChecked(false);
                holder.deluxe_status.setVisibility(View.GONE);
            }

            holder.craigslist.setTag(Integer.valueOf(position));
            holder.craigsplus.setTag(Integer.valueOf(position));
            holder.deluxe.setTag(Integer.valueOf(position));
            holder.delete.setTag(Integer.valueOf(position));
            holder.viewad.setTag(Integer.valueOf(position));

            // Run 15 is the Craigslist run that clResult records when a post succeeds.
            if (ms.isRunning(15))
            {
                holder.craigslist.setChecked(true);
            } else
            {
                holder.craigslist.setChecked(false);
            }

            // The Craigslist row is shown only when the ad's category has a clcat command. The
            // deluxe row is shown only when the category has a non-empty ACPath.
            Category ct = category_adapter.getItemPath(ms.getPath());
            if (ct != null)
            {
                if (ct.getCmd("clcat") == null)
                {
                    holder.craigslistcbrow.setVisibility(View.GONE);
                } else
                {
                    holder.craigslistcbrow.setVisibility(View.VISIBLE);
                }
            }
            if (ct != null)
            {
                if (ct.getACPath() != null && ct.getACPath().length() > 0)
                {
                    holder.deluxecbrow.setVisibility(View.VISIBLE);
                } else
                {
                    holder.deluxecbrow.setVisibility(View.GONE);
                }
            }

            // Example: a price of " 25 " trims to 25 and shows in the device locale's currency
            // format. An empty price hides the text but keeps its space.
            if (ms.getPrice().length() > 0)
            {
                NumberFormat nf = NumberFormat.getCurrencyInstance();
                double pr = Double.valueOf(ms.getPrice().trim());
                holder.pricetext.setText("Price: " + nf.format(pr));
                holder.pricetext.setVisibility(View.VISIBLE);
            } else
            {
                holder.pricetext.setVisibility(View.INVISIBLE);
            }
            return vi;
        }

        /**
         * Downloads urlString on a low-priority thread, stores the result as the HTML of the ad at
         * position and marks it fetched. The local handler receives a done message and does
         * nothing with it.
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
                    ms = myAds.getMyAds().get(position);
                    String result = FetchURL.get(urlString);
                    ms.setHtml(result);
                    Log.i("Craigslist", "Got html for " + position);
                    ms.setWasFetched(true);
                    Message message = handler.obtainMessage(1, "done");
                    handler.sendMessage(message);
                }
            };
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }

        @Override
        public Classified getItem(int position)
        {
            return myAds.getMyAds().get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Holds a row's child views, so recycled rows skip findViewById.
         */
        public class ViewHolder
        {
            public TextView evvodor_status;
            public CheckBox craigslist;
            public RelativeLayout craigslistcbrow;
            public CheckBox craigsplus;
            public TextView datetext;
            public Button delete;
            public CheckBox deluxe;
            public TextView deluxe_status;
            public RelativeLayout deluxecbrow;
            public ImageView image;
            public TextView pricetext;
            public TextView statustext;
            public TextView text;
            public Button viewad;
        }
    }

    /**
     * Exposed to the injected script as droid. Its annotated methods are the script's way back
     * into the app, and WebView calls them on a background thread, not the main one.
     */
    class MyJavaScriptInterface
    {

        MyJavaScriptInterface()
        {
        }

        /**
         * Called by the injected script with a JSON report. It parses the report into clResponse,
         * updates the popup's progress and web view size, then picks the next step by page and
         * status. If parsing fails, the previous clResponse is used.
         */
        @JavascriptInterface
        public void clResult(String res)
        {
            Log.d("MyJavaScriptInterface", "" + res);

            ObjectMapper mapper = new ObjectMapper();
            try
            {
                clResponse = mapper.readValue(res, craigslistresponse.class);
            } catch (JsonParseException e)
            {
                e.printStackTrace();
            } catch (JsonMappingException e)
            {
                e.printStackTrace();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            Log.d("MyJavaScriptInterface", "clResponse.page=" + clResponse.getPage());
            Log.d("MyJavaScriptInterface", "clResponse.showpage=" + clResponse.isShowpage());
            Log.d("MyJavaScriptInterface", "clResponse.status=" + clResponse.getStatus());
            Log.d("MyJavaScriptInterface", "clResponse.getAdnum=" + clResponse.getAdnum());
            Log.d("MyJavaScriptInterface", "clResponse.getMessage=" + clResponse.getMessage());
            Log.d("MyJavaScriptInterface", "clResponse.html=" + clResponse.getHtml());

            // Example: page preview sets progress 60. A page not listed keeps -1, which showPopup
            // treats as no change.
            int progress = -1;
            // The numbers represent the %finished
            if (clResponse.getPage().equals("type"))
                progress = 10;
            if (clResponse.getPage().equals("cat"))
                progress = 20;
            if (clResponse.getPage().equals("area"))
                progress = 30;
            if (clResponse.getPage().equals("subarea"))
                progress = 40;
            if (clResponse.getPage().equals("edit"))
                progress = 50;
            if (clResponse.getPage().equals("preview"))
                progress = 60;
            if (clResponse.getPage().equals("captcha"))
                progress = 80;
            if (clResponse.getPage().equals("manage"))
                progress = 100;
            if (clResponse.getPage().equals("redirect"))
                progress = 100;
            // Show or hide the webview as the script asks
            if (clResponse.isShowpage())
            {
                // what -1 leaves the popup shown or hidden as it is. arg2 1 opens the web view and
                // 0 collapses it.
                Message.obtain(showPopup, -1, progress, 1).sendToTarget();
                Log.d(TAG, "clResult, clResponse.isShowpage  (showing popup) ");
            } else
            {
                Message.obtain(showPopup, -1, progress, 0).sendToTarget();
            }

            if (clResponse.getPage().equals("delete"))
            {
                // A delete that is no longer PROCESSING is treated as done. The server's run 15 is
                // turned off, the local run is removed and a message is shown.
                if (!clResponse.getStatus().equals("PROCESSING"))
                {
                    String furl = baseURL + "?cmd=setRun&run=0&anum="
                            + classified.getAnum() + "&csp=15";
                    Log.i(TAG, "setRun furl=" + furl);
                    new setRunInBackground().execute(new String[] { furl });
                    classified.deleteRun(15);
                    Message.obtain(craigslistHandler, CLMESSAGE, 0, 0,
                            "The ad is no longer running on Craigslist")
                            .sendToTarget();
                }
            }

            if (clResponse.getStatus().equals("UNKNOWN"))
            {
                // An unknown error happened
                Log.e(TAG, "Status from the javascript is UNKNOWN");

            } else
            {
                // The duration reported on the preview page is kept on classified and sent as
                // duration when the manage page reports success.
                if (clResponse.getPage().equals("preview"))
                {
                    classified.setClDuration(clResponse.getDuration());
                }
                if (clResponse.getPage().equals("login"))
                {

                    // On the login page, message false means not logged in, and CLDOLOGIN asks for
                    // credentials. Otherwise the stored follow-up, if it is not -1, runs for
                    // clPosition.
                    if (clResponse.getMessage().equals("false"))
                    {
                        // Craigslist is telling us that this person is not
                        // logged in
                        Log.e(TAG, "Checked login, and user was NOT logged in so continuing...");
                        // We need to do craigslist login now..
                        Message.obtain(craigslistHandler, CLDOLOGIN, clPosition,
                                0).sendToTarget();
                    } else
                    {
                        Log.e(TAG, "User is logged in, going to " + clNextHandler);
                        if (clNextHandler > -1)
                            Message.obtain(craigslistHandler, clNextHandler, clPosition,
                                    0).sendToTarget();
                    }
                }
                if (clResponse.getPage().equals("manage"))
                {
                    /** WE POSTED AN AD **/
                    if (clResponse.getStatus().equals("OK"))
                    {
                        // Now record the craigslist run on the server
                        String furl = baseURL + "?cmd=setRun&run=1&anum="
                                + classified.getAnum() + "&csp="
                                + 15
                                + "&duration="
                                + classified.getClDuration()
                                + "&reference="
                                + clResponse.getAdnum();
                        // Example: anum 42, duration 30 and adnum 123 give
                        // setRun&run=1&anum=42&csp=15&duration=30&reference=123. That reference is
                        // what CLDELETE later reads from run 15.
                        Log.i(TAG, "setRun furl=" + furl);
                        new setRunInBackground().execute(new String[] { furl });

                        Log.d(TAG, "message from javascript to popup: "
                                + clResponse.getMessage());
                        // Popup message bubble saying it was posted
                        Message.obtain(craigslistHandler, CLMESSAGE, 0, 0,
                                clResponse.getMessage()).sendToTarget();
                    }
                    // close the popup with the webview
                    Message.obtain(showPopup, 0, 0, 0).sendToTarget();
                }

                // Do our normal errors
                if (clResponse.getStatus().equals("ERROR"))
                {
                    // ERROR reports from any page are shown through CLMESSAGE, whose OK also
                    // closes the popup.
                    Log.e("ERROR", "message from javascript: " + clResponse.getMessage());
                    Message.obtain(craigslistHandler, CLMESSAGE, 0, 0,
                            clResponse.getMessage()).sendToTarget();
                }

            }

        }

        /**
         * Inspects the HTML of a login reply. A telephone-verification title or an error class
         * gives an alert; otherwise CLLOGINOK goes to clStepHandler. A match counts only when it
         * is found past index 0.
         */
        @JavascriptInterface
        public void checkLogin(final String html)
        {
            if (Looper.myLooper() != Looper.getMainLooper())
            {
                // The page calls on the web view's thread; the dialogs need the main one
                clStepHandler.post(new Runnable()
                {
                    public void run()
                    {
                        checkLogin(html);
                    }
                });
                return;
            }
            int index = html.indexOf("Telephone Account Verification</title>");
            if (index > 0)
            {
                // We have not verified this account via telephone
                Log.d("**loginCraigs**", "Result is an error (not logged in)");
                new AlertDialog.Builder(getActivity())
                        .setTitle("Login Error")
                        .setMessage(
                                "CraigsList needs you to verify your account via telephone.  Please go online.")
                        .setPositiveButton(android.R.string.ok, null)
                        .setCancelable(false).create().show();
            } else
            {

                index = html.indexOf("class=\"error\"");
                if (index > 0)
                {
                    Log.d("**loginCraigs**", "Result is an error (not logged in)");
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Login Error")
                            .setMessage(
                                    "There was a problem login you in with these credentials.")
                            .setPositiveButton(android.R.string.ok, null)
                            .setCancelable(false).create().show();
                } else
                {
                    Message msg = clStepHandler.obtainMessage(1, 2, 3, "new message for handler 1");
                    msg.what = CLLOGINOK;
                    clStepHandler.sendMessage(msg);
                }
            }
        }

        /**
         * Sends CLPOSTOK when the posting thanks text is found past index 0. No match does
         * nothing.
         */
        @JavascriptInterface
        public void checkPost(String html)
        {
            int index = html.indexOf("Thanks for posting");
            if (index > 0)
            {
                Log.d("**PostCraigs**", "Thanks for posting was found");
                Message msg = clStepHandler.obtainMessage(1, 2, 3, "new message for handler 1");
                msg.what = CLPOSTOK;
                clStepHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Animates a view's layout height between 0 and targetHeight: down grows it, otherwise it
     * shrinks. Example: targetHeight 692 at interpolated time 0.25 gives 173 going down and 519
     * going up. willChangeBounds returns true because the view's size changes.
     */
    public class DropDownAnim extends Animation
    {
        int targetHeight;
        View view;
        boolean down;

        public DropDownAnim(View view, int targetHeight, boolean down)
        {
            this.view = view;
            this.targetHeight = targetHeight;
            this.down = down;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            int newHeight;
            if (down)
            {
                newHeight = (int) (targetHeight * interpolatedTime);
            } else
            {
                newHeight = (int) (targetHeight * (1 - interpolatedTime));
            }
            // The height is written into the layout params and laid out again on each frame. The
            // Transformation t is not used.
            view.getLayoutParams().height = newHeight;
            view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth,
                int parentHeight)
        {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds()
        {
            return true;
        }
    }

    /**
     * Routes links by address. .mp3 and .pdf links open a viewer app, mailto opens a send intent,
     * and mobile video watch links are rebuilt from their v parameter and opened outside. Anything
     * else loads in the same view. It returns true in every branch, so the web view never handles
     * a link by itself.
     */
    class myWebViewClient2 extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            if (url.endsWith(".mp3"))
            {
                // This will play using android music player
                Log.d("### Clicked on a URL I know", "Playing an MP3");
                Uri tempPath = Uri.parse(url);
                startActivity(new Intent(Intent.ACTION_VIEW, tempPath));
            } else if (url.endsWith(".pdf"))
            {
                Uri tempPath = Uri.parse(url);

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(tempPath, "application/pdf");
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try
                {
                    startActivity(i);
                } catch (ActivityNotFoundException e)
                {
                    Toast.makeText(getActivity(),
                            "No Application Available to View PDF", Toast.LENGTH_LONG)
                            .show();
                }
            } else if (url.startsWith("mailto:"))
            {
                Log.d("### mailto", "mailto " + url);
                // The mailto address is split into recipient, subject, cc and body extras. The
                // page reloads after the intent whether or not an app was found.
                MailTo mt = MailTo.parse(url);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("plain/text");
                i.putExtra(android.content.Intent.EXTRA_EMAIL,
                        new String[] { mt.getTo() });
                i.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        mt.getSubject());
                i.putExtra(android.content.Intent.EXTRA_CC, mt.getCc());
                i.putExtra(android.content.Intent.EXTRA_TEXT, mt.getBody());
                try
                {
                    startActivity(i);
                } catch (android.content.ActivityNotFoundException ex)
                {
                    Toast.makeText(getActivity(),
                            "No Application Available to send email", Toast.LENGTH_LONG)
                            .show();
                }
                view.reload();
            }
            else if (url.startsWith("http://m.youtube.com/watch"))
            {
                // This is youtube, so parse out the V= and build the native url
                Uri uri = Uri.parse(url);
                String v = uri.getQueryParameter("v");
                System.out.println("youtube video v = " + v);
                String url2 = "http://www.youtube.com/watch?v=" + v;
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url2)));
            }
            else
            {
                view.loadUrl(url);
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView wv, String url)
        {
        }
    }
}
