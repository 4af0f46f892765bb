package com.pelvora.android;

import android.app.Application;
import android.webkit.CookieSyncManager;

import com.evvodor.android.User;

// The application: creates the web views' cookie sync and holds the current user
public class AppGlobals extends Application {
	private User user = new User();

	@Override
	public void onCreate() {
		super.onCreate();
		CookieSyncManager.createInstance(this);
	}

	public User getCurrentUser() {
		return user;
	}

	public void setCurrentUser(final User user) {
		this.user = user;
	}
}
