/*
 * A pager page that shows the text given to newInstance in a plain TextView. The text lives only
 * in the field, not in the fragment's arguments, so a page created without newInstance shows the
 * empty default.
 */
package com.evvodor.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// A page that only shows its title
public class TestFragment extends Fragment {
	/**
	 * Empty until newInstance sets it.
	 */
	String mContent = "";

	public static TestFragment newInstance(final String content) {
		final TestFragment fragment = new TestFragment();
		fragment.mContent = content;
		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final TextView text = new TextView(getActivity());
		text.setText(mContent);
		return text;
	}
}
