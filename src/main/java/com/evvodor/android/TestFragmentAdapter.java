package com.evvodor.android;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

// Pager adapter of the tabs; subclasses give the pages and their titles
public abstract class TestFragmentAdapter extends FragmentPagerAdapter {

	public TestFragmentAdapter(final FragmentManager fm) {
		super(fm);
	}
}
