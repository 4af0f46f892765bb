/*
 * Shows a login form, posts the email and password to the board's server on a background task, and
 * on an OK answer copies the server's id, username and csp into the shared User, saves it and
 * closes. The three handlers are the caller's hooks: success gets message 1 after the dialog is
 * dismissed, failure gets 0 after the error text is shown, and cancel gets 0 when the dialog is
 * cancelled. setBaseURL must be called before the button is pressed, because the request address
 * is built from baseURL at that moment.
 */
package com.evvodor.android;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvora.android.R;

import org.json.JSONException;
import org.json.JSONObject;

// Asks for email and password, logs the user in on the server and saves the login
public class ClassifiedsLoginDialog extends Dialog {
	protected static final String TAG = "ClassifiedsLoginDialog";

	final Handler successHandler;
	final Handler failureHandler;
	final User user;
	final Csp csp;
	/**
	 * Server script address, set through setBaseURL and read only when the login request is built.
	 */
	String baseURL;

	public ClassifiedsLoginDialog(final Context context,
			final Handler successHandler, final Handler failureHandler,
			final Handler cancelHandler, final User user, final Csp csp) {
		super(context);
		this.successHandler = successHandler;
		this.failureHandler = failureHandler;
		this.user = user;
		this.csp = csp;
		// Cancelling only notifies cancelHandler, if there is one; the user object is left as it
		// was.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(final DialogInterface dialog) {
				if (cancelHandler != null)
					cancelHandler.sendEmptyMessage(0);
			}
		});
	}

	public void setBaseURL(final String baseURL) {
		this.baseURL = baseURL;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Log in");
		setContentView(R.layout.classifieds_login);
		final EditText email = (EditText) findViewById(R.id.login_email);
		// Prefills the email from the user's last login; the password field is never prefilled.
		if (user.getEmail() != null)
			email.setText(user.getEmail());
		final Button login = (Button) findViewById(R.id.login_button);
		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				final String password = ((EditText) findViewById(R.id.login_password))
						.getText().toString();
				// The email is trimmed but the password is sent exactly as typed, so leading or
				// trailing spaces in it are kept.
				new loginInBackground().execute(email.getText().toString().trim(),
						password);
			}
		});
	}

	private class loginInBackground extends AsyncTask<String, Void, String> {
		/**
		 * Kept from the request so onPostExecute stores exactly the values the server accepted.
		 */
		String email, password;

		@Override
		protected String doInBackground(final String... p) {
			email = p[0];
			password = p[1];
			// the password is posted, not put in the address
			return FetchURL.post(baseURL + "?cmd=login&email=" + Uri.encode(email)
					+ "&csp=" + csp.getCsp() + "&master=" + csp.getMaster(), "password", password);
		}

		@Override
		protected void onPostExecute(final String result) {
			String message = "Could not reach the server";
			// A result that isn't a JSON object ends in the catch and keeps the default message.
			try {
				final JSONObject answer = new JSONObject(result);
				if (answer.optString("status").equals("OK")) {
					user.setEmail(email);
					user.setPassword(password);
					user.setId(answer.optInt("id"));
					user.setUsername(answer.optString("username"));
					// The server's csp wins; when the answer has no csp, the board's own is kept.
					user.setCsp(answer.optInt("csp", csp.getCsp()));
					// The master comes from the board, not the answer, and must be set before
					// Save, which picks its preferences by master.
					user.setMaster(csp.getMaster());
					user.setLoggedIn(true);
					user.Save((Application) getContext().getApplicationContext());
					// Dismissed before the success handler is told, so the handler already sees
					// the dialog closed.
					dismiss();
					if (successHandler != null)
						successHandler.sendEmptyMessage(1);
					return;
				}
				// Reached on any status but OK; an answer without a message field shows "Login
				// failed: Login failed".
				message = answer.optString("message", "Login failed");
			} catch (final JSONException e) {
				e.printStackTrace();
			}
			// The dialog stays open with the reason shown, so the user can try again.
			final TextView text = (TextView) findViewById(R.id.login_message);
			text.setText("Login failed: " + message);
			text.setVisibility(View.VISIBLE);
			if (failureHandler != null)
				failureHandler.sendEmptyMessage(0);
		}
	}
}
