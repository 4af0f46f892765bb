package com.pelvora.android.datamodel;

import com.pelvora.android.utility.Classified;

import java.util.ArrayList;
import java.util.List;

// The logged-in user's ads, as the server's MyAds command sends them
public class MyAds {
	private List<Classified> myAds = new ArrayList<Classified>();

	public List<Classified> getMyAds() {
		return myAds;
	}

	public void setMyAds(final List<Classified> myAds) {
		this.myAds = myAds;
	}

	public void reset() {
		myAds = new ArrayList<Classified>();
	}
}
