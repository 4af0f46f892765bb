/*
 * Holds one user's login for one master and keeps it in private shared preferences named "USER"
 * plus the master, e.g. "USER500" for master 500. Load sets the master, makes this the
 * application's current user and restores any saved fields; Save writes them back under the
 * current master, so the master must be set before Save. The loggedIn flag itself is not saved;
 * Load derives it.
 */
package com.evvodor.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelvora.android.AppGlobals;

public class User {
	protected static final String TAG = "User";

	private int csp;
	private int master;
	private String email;
	private int id;
	/**
	 * Changed only by Load and setLoggedIn; Save does not write it.
	 */
	private boolean loggedIn = false;
	private String password;
	private String username;

	// Restores the login saved for this master; the application shares this user
	public void Load(final Application app, final int master) {
		this.master = master;
		((AppGlobals) app).setCurrentUser(this);
		final SharedPreferences prefs = app.getSharedPreferences("USER" + master, Context.MODE_PRIVATE);
		// A saved email counts as a saved login; without one the fields keep their current values
		// and loggedIn is left unchanged.
		if (prefs.getString("email", null) != null) {
			email = prefs.getString("email", null);
			password = prefs.getString("password", "");
			username = prefs.getString("username", "");
			id = prefs.getInt("id", 0);
			csp = prefs.getInt("csp", 0);
			loggedIn = true;
		}
		log();
	}

	// Saves the login for this user's master
	public void Save(final Application app) {
		final SharedPreferences.Editor editor = app.getSharedPreferences(
				"USER" + master, Context.MODE_PRIVATE).edit();
		editor.putString("email", email);
		editor.putString("password", password);
		editor.putString("username", username);
		editor.putInt("id", id);
		editor.putInt("csp", csp);
		// commit writes before returning, so a Load right after sees these values.
		editor.commit();
	}

	/**
	 * Logs id, email, state, master and csp, but not the password.
	 */
	public void log() {
		Log.d(TAG, "user id=" + id + " email=" + email + " loggedIn=" + loggedIn
				+ " master=" + master + " csp=" + csp);
	}

	public int getCsp() {
		return csp;
	}

	public void setCsp(final int csp) {
		this.csp = csp;
	}

	public int getMaster() {
		return master;
	}

	public void setMaster(final int master) {
		this.master = master;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public int getId() {
		return id;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(final boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(final String username) {
		this.username = username;
	}
}
