/*
 * Posts a classified ad to an external classifieds site through web views placed inside a given
 * layout. Pressing login loads the site's login URL in an off-screen WebView, and its finished
 * page is handed to checkLogin through the "droid" JavaScript bridge; a successful login posts
 * CLLOGINOK to clStepHandler. The handler then steps the on-screen clwebview through a tag-driven
 * sequence: stage 1 fills and submits the form with postjs_15_ad, stage 2 reads the duration and
 * confirms, and stage 3 checks for the thanks page. Stage 4 comes after a second login and reports
 * the site's ad number to the app's service. The flipper's displayed child follows these steps: 3,
 * then 4, then 7.
 */
package com.pelvora.android.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.evvodor.android.FetchURL;
import com.evvodor.android.User;
import com.pelvora.android.AppGlobals;
import com.pelvora.android.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClassifiedsPostView {
	
	Context context;
	ViewFlipper flipper;
	final static private int TAKE_PHOTO_CODE=1;  
	final static private int REGISTER_PHOTO_CODE = 2;
	Classified classified = null;
	AppGlobals appState;
	User user = null;
	String clUsername = "";
	String clPassword = "";
	
	private Handler clStepHandler;
	private static final int CLLOGINOK = 0;
	private static final int CLPOSTOK = 1;
	Animations anim = null;
	
	Animation s_in;
	Animation s_out;
	Animation b_in;
	Animation b_out;
	/**
	 * Page script with the placeholders C!1C to C!4C; postjs_15_ad is the same script after the
	 * constructor swaps them for the ad's escaped values.
	 */
	String postjs_15;
	String postjs_15_ad;

	/**
	 * Path segments of the posting URL built in the CLLOGINOK case, together with clp taken from
	 * the classified.
	 */
	String code = "";
	String subcode = "";
	String clp = "";

  /**
   * Does all setup and wiring; getCurrentUser must return a user here, because its email is read
   * straight away.
   */
  public ClassifiedsPostView (Context c, LinearLayout main, Classified classifiedAd, int master){
	  	classified = classifiedAd;
	    context = c;
		appState = ((AppGlobals)context.getApplicationContext());
		user = appState.getCurrentUser();

		s_in = AnimationUtils.loadAnimation(context, R.anim.slidein);
		s_out = AnimationUtils.loadAnimation(context, R.anim.slideout);	
		b_in = AnimationUtils.loadAnimation(context, R.anim.backin);
		b_out = AnimationUtils.loadAnimation(context, R.anim.backout);
		
	    LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    flipper = (ViewFlipper)vi.inflate(R.layout.classifiedspost, null);
	    main.addView(flipper);    
	    	
	    postjs_15 = "document.body.style.fontSize='10px !important';";
	    postjs_15 += "var da=document.getElementsByTagName('li');"; // li
	    postjs_15 += "for(var i=0;i<da.length;i++){da[i].style.whiteSpace='normal';da[i].style.fontSize='14px'}"; // li
	    postjs_15 += "var db=document.getElementsByTagName('blockquote');";
	    postjs_15 += "for(var i=0;i<db.length;i++){db[i].style.marginLeft='4px';db[i].style.fontSize='10px'}"; 
	    postjs_15 += "ib=document.getElementById('imgbtn');it=document.getElementById('imgtbl');if(ib){ib.style.display='none';it.style.display='none'}"; // image upload

	    // Walks every element of the posting form: the first element with class req gets C!1C,
	    // each later req gets C!2C and is made read-only, a req df gets C!3C, and an s field with
	    // size under 5 gets C!4C.
	    postjs_15 += "pe=document.getElementById('postingForm');if(pe){cnt=0;for(var i=0;i<pe.length;i++){";
	    postjs_15 += "if (pe[i].className=='req'){if(cnt++==0)pe[i].value='C!1C';else{pe[i].value='C!2C';pe[i].readOnly=true}}";
	    postjs_15 += "else if(pe[i].className=='req df'){pe[i].value='C!3C'}else if(pe[i].className=='s'&&pe[i].size<5)pe[i].value='C!4C'}}";
	    postjs_15 += "pe=document.getElementById('A');if(pe){pe.checked=true}";
	    // Appends a viewport meta tag that sets the layout width to 320.
	    postjs_15 += "m=document.createElement('meta');m.name='viewport';m.content='width=320;';document.getElementsByTagName('head').item(0).appendChild(m);";
	    

	    classified.fetch();
	    clp = classified.getClPostPath();

	    flipper.setDisplayedChild(3);

		EditText cl_email = (EditText) flipper.findViewById(R.id.email_edit);
		cl_email.setText(user.getEmail());
		if(cl_email.getText().length()>1)flipper.findViewById(R.id.password_edit).requestFocus(); // a logged-out user has no email
		Button cl_login = (Button)flipper.findViewById(R.id.cl_login);

		// If they clicked the login button.
		cl_login.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				EditText edittext = (EditText) flipper.findViewById(R.id.email_edit);
				clUsername = edittext.getText().toString();
				edittext = (EditText) flipper.findViewById(R.id.password_edit);
				clPassword = edittext.getText().toString();
								
				// Load the CL Login page in hidden webview.
				final WebView wv = new WebView(context);
				wv.getSettings().setJavaScriptEnabled(true);
				wv.addJavascriptInterface(new MyJavaScriptInterface(), "droid");
				wv.setWebViewClient(new WebViewClient(){
					@Override
					public void onPageFinished(WebView view, String url) {
						// Send page to javascript interface to be processed.
						wv.loadUrl("javascript:window.droid.checkLogin(document.getElementsByTagName('html')[0].innerHTML);");
					}
					
				});
				
				// Both values are URL-encoded so characters such as & or + in them cannot split
				// the query; for example, a&b is sent as a%26b.
				String url = "https://accounts.craigslist.org/login?loginType=L&step=confirmation&inputEmailHandle=" +  Uri.encode(clUsername) + "&inputPassword=" + Uri.encode(clPassword);
				Log.i("**loginCraigs**", "login user=" + clUsername);

				
				wv.loadUrl(url);
				
			}
		});

		// quoteReplacement is needed because replaceAll treats backslash and $ in the replacement
		// specially; jsString output such as it\'s would otherwise lose its backslash and break
		// the script's string literal.
		postjs_15_ad = postjs_15.replaceAll("C!1C", Matcher.quoteReplacement(jsString(classified.getLiner())));
		Log.i("pcv postjs_15_ad",postjs_15_ad);
		Log.i("pcv classified.getHtml()",classified.getHtml());
		postjs_15_ad = postjs_15_ad.replaceAll("C!2C", Matcher.quoteReplacement(jsString(classified.getHtml())));
		// C!3C takes the email field's text at construction time, so later edits to that field do
		// not reach this script.
		postjs_15_ad = postjs_15_ad.replaceAll("C!3C", Matcher.quoteReplacement(jsString(cl_email.getText().toString())));

		postjs_15_ad = postjs_15_ad.replaceAll("C!4C", Matcher.quoteReplacement(jsString(classified.getPrice())));


		final WebView wvcl = (WebView) flipper.findViewById(R.id.clwebview);
		wvcl.getSettings().setJavaScriptEnabled(true);
		wvcl.addJavascriptInterface(new MyJavaScriptInterface(), "droid");
		// The tag is the stage counter read by onPageFinished; 0 (CLLOGINOK) has no branch, so
		// page loads do nothing until the handler sets the tag to 1.
		wvcl.setTag(CLLOGINOK);

		wvcl.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {

				// Each branch sets the next tag before injecting its script, so the page load
				// caused by its button clicks is handled by the following stage.
				int stage = (Integer)view.getTag();
				Log.d("CL Post", "onPageFinished Stage="+stage);

				// 2) On post page.
				if(stage==1) {
					view.setTag(2);  // Next stage = 2

					// Autofill the forms. 
					
	        		// Hide the webview.
					wvcl.setVisibility(View.GONE);
					// Fills the form; the next script then clicks every form button except the
					// image upload one, which submits the page.
					wvcl.loadUrl("javascript:" + postjs_15_ad);
					
					Log.d("CL Post", " postjs_15_ad="+postjs_15_ad);
					
			        // Click the buttons on the page.
					wvcl.loadUrl("javascript:pe=document.getElementById('postingForm');for(var i=0;i<pe.length;i++){if (pe[i].nodeName=='BUTTON'){if (pe[i].id=='imgbtn') continue;pe[i].click();}}");
					
				}
				

				// 3) After posting the liner and price read the duration and continue.
				if(stage==2) {
					view.setTag(3);  // Next stage = 3

					// Hide the webview.
					wvcl.setVisibility(View.GONE);
					
					// Queued before the confirm click below, so checkDuration reads the expiry
					// text from this page before it is replaced.
					wvcl.loadUrl("javascript:window.droid.checkDuration(document.getElementsByTagName('html')[0].innerHTML);");
		    		
					wvcl.loadUrl("javascript:pe=document.forms[0];for(var i=0;i<pe.length;i++){if (pe[i].nodeName=='BUTTON'){if (pe[i].value=='Edit') continue;pe[i].click();}}");
				}
				
				// 4) Show the result and check whether the post went through.
				if(stage==3) {

					// Show the webview.
					wvcl.setVisibility(View.VISIBLE);
					
					// Runs the fill script again on the result page, then empties the first table
					// and restyles quotes before checkPost inspects it.
					wvcl.loadUrl("javascript:" + postjs_15_ad);
					wvcl.loadUrl("javascript:da=document.getElementsByTagName('table');da[0].innerHTML='';var db=document.getElementsByTagName('blockquote');for(var i=0;i<db.length;i++){db[i].style.marginLeft='0px';db[i].style.fontSize='12px'}");
					
					wvcl.loadUrl("javascript:window.droid.checkPost(document.getElementsByTagName('html')[0].innerHTML);");

				}
				
				if(stage==4) {

					// Hide the webview.
					wvcl.setVisibility(View.GONE);
					wvcl.loadUrl("javascript:window.droid.getClAnum(document.getElementsByTagName('html')[0].innerHTML);");
				}
	    	}
		});

  		// Built in the constructor, so it runs on the constructing thread; the bridge methods
  		// reach the UI only through it.
  		clStepHandler = new Handler() {
    	    @Override
    	    public void handleMessage(Message msg) {
    	        // process incoming messages here
    	    	Log.v("HERE", "clStepHandler handleMessage fired");
    	    	
    	    	String url = "";
    	    	switch (msg.what)
    	    	{
    	    		// Login succeeded: slide to child 4 and load the posting page at stage 1.
    	    		case CLLOGINOK:

    					flipper.setInAnimation(s_in);
    					flipper.setOutAnimation(s_out);
    					
    	    			flipper.setDisplayedChild(4);

    					// Joined as code/clp/subcode under the posting host.
    					url = "https://post.craigslist.org/" + code + "/" + clp + "/" + subcode;
    					Log.i("CL Post", "CL postURL=" + url);

    					wvcl.setTag(CLPOSTOK );
    	    			wvcl.loadUrl(url); // post url

    	    		break;
    	    		
    	    		// Post confirmed: log in again with the same credentials at stage 4 so
    	    		// getClAnum can read the resulting page, then slide to child 7.
    	    		case CLPOSTOK:

    					url = "https://accounts.craigslist.org/login?loginType=L&step=confirmation&inputEmailHandle=" +  Uri.encode(clUsername) + "&inputPassword=" + Uri.encode(clPassword);
    					Log.i("CL Post", "CL login user=" + clUsername);

    					wvcl.setTag(4);
    	    			wvcl.loadUrl(url);

    	    			flipper.setInAnimation(s_in);
    					flipper.setOutAnimation(s_out);
    					
    					flipper.setDisplayedChild(7);
    	    			break;
    	    	}
    	    }
    	};		

	};

	// Escapes a value for use inside a single-quoted JavaScript string literal.
	private static String jsString(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '<': sb.append("\\u003c"); break;
				case '>': sb.append("\\u003e"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	// Called from the web views' JavaScript as window.droid.
	class MyJavaScriptInterface { 

		/**
		 * A telephone-verification title or an element with class error shows a dialog; any other
		 * page counts as a successful login.
		 */
		@JavascriptInterface
		public void checkLogin(String html) {
			Log.i("**loginCraigs**", "html="+html);
			
		    // Check if we got a piece of html back.
			int b = html.indexOf("Telephone Account Verification</title>");
			if(b > 0){
				Log.i("**loginCraigs**", "Result is an error (not logged in)");
				// The page calls on the web view's thread; the dialog needs the main one
				clStepHandler.post(new Runnable() { public void run() {
	        	new AlertDialog.Builder(context).setTitle(
				"Login Error")
				.setMessage("CraigsList needs you to verify your account via telephone.  Please go online.").setPositiveButton(android.R.string.ok, null)
				.setCancelable(false)
				.create().show();
				}});
		}
			else{
				
				b = html.indexOf("class=\"error\"");
				if(b > 0){
					Log.i("**loginCraigs**", "Result is an error (not logged in)");
					clStepHandler.post(new Runnable() { public void run() {
		        	new AlertDialog.Builder(context).setTitle(
					"Login Error")
					.setMessage("There was a problem login you in with these credentials.").setPositiveButton(android.R.string.ok, null)
					.setCancelable(false)
					.create().show();
					}});
				}
				else{
					// Only what is read by the handler; the arg1, arg2 and text passed to
					// obtainMessage go unused.
					Message msg = clStepHandler.obtainMessage(1, 2, 3,"new message for handler 1");
					msg.what = CLLOGINOK;
					clStepHandler.sendMessage(msg);
				}
			}
		}
		
		@JavascriptInterface
		public void checkPost(String html) {
		    // Check if we got a piece of html back.
			int b = html.indexOf("Thanks for posting");
			// On any other page nothing is sent, so the flow stops at stage 3.
			if(b > 0){
				Log.i("**PostCraigs**", "Thanks for posting was found");
				Message msg = clStepHandler.obtainMessage(1, 2, 3,"new message for handler 1");
				msg.what = CLPOSTOK;
				clStepHandler.sendMessage(msg);
			}
		}

		@JavascriptInterface
		public void getClAnum(String html) {
		    // Check if we got a piece of html back.
			int b = html.indexOf("<tr style=\"background:lightgreen\">");
			// Takes up to 256 characters starting at the highlighted row; Math.min keeps substring
			// in range when the row is near the end of the HTML.
			String str = b >= 0 ? html.substring(b, Math.min(b + 256, html.length())) : "";
			Log.i("**getClAnum**", "str="+str);
			
			if(b>0){
				// Reluctant groups make find return the first td that holds only digits; for
				// example, <td>Title</td><td>12345</td> gives 12345.
				Pattern anumPattern = Pattern.compile(".*?<td>(\\d+)</td>.*?");
	    		Matcher anumMatcher = anumPattern.matcher(str);
				if(anumMatcher.find()){
					String clanum = anumMatcher.group(1);
					
					// Sends the app's own ad number, the site's number and the duration that
					// checkDuration stored at stage 2.
					String url = "http://classifieds.example/service/iphone.php?cmd=PostCLAnum&anum="+classified.getAnum()+"&clanum="+clanum+"&cldays="+classified.getClDuration();
					Log.i("**getClAnum**", "url="+url);

					FetchURL.get(url);
				}
			}
		}


		@JavascriptInterface
		public void checkDuration(String html) {
		    // Check if we got a piece of html back.
			int b = html.indexOf("Telephone Account Verification</title>");
			if(b > 0){
				Log.i("**loginCraigs**", "Result is an error");
				clStepHandler.post(new Runnable() { public void run() {
	        	new AlertDialog.Builder(context).setTitle(
				"Login Error")
				.setMessage("CraigsList needs you to verify your account via telephone.  Please go online.").setPositiveButton(android.R.string.ok, null)
				.setCancelable(false)
				.create().show();
				}});
			}
			else{
			
				b = html.indexOf("posting will expire from the site in");
				// Keeps 45 characters from the phrase, enough to include the day count after it.
				String str = b >= 0 ? html.substring(b, Math.min(b + 45, html.length())) : "";
				Log.i("**checkDuration**", "str="+str);

				if(b>0){
					// The greedy first group makes group 2 the last space-bounded run of digits;
					// for example, "posting will expire from the site in 7 days." gives 7.
					Pattern datePattern = Pattern.compile("(.+) (\\d+) (.+)");

					Matcher dateMatcher = datePattern.matcher(str);
					if(dateMatcher.find()){
						long days = 0L;
						try {
						// A digit run too long for a long throws and leaves days at 0, which is
						// still stored; a value above int range is truncated by the cast.
						days = Long.parseLong(dateMatcher.group(2));
						} catch(NumberFormatException e) {
						e.printStackTrace();
						}
						classified.setClDuration((int) days);
					}
				}
			}
		}
	}

}
