/*
 * Builds one equal-width text tab per adapter page, links both tab clicks and pager page changes
 * to setCurrentItem, and colours the selected tab. The indicator takes the pager's page-change
 * listener for itself and passes each event on to the listener set through
 * setOnPageChangeListener. setViewPager must run before notifyDataSetChanged or setCurrentItem, as
 * both use the stored pager.
 */
package com.evvodor.android.viewpagerindicator;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page title of the pager's adapter. A click on a tab
 * shows its page; the tab of the current page is highlighted.
 */
public class TabPageIndicator extends LinearLayout implements PageIndicator {
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	/**
	 * Tracks the highlighted tab so onPageSelected can skip a repeat when the pager reports the
	 * page already selected.
	 */
	private int mSelectedTabIndex;

	public TabPageIndicator(final Context context) {
		this(context, null);
	}

	public TabPageIndicator(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setViewPager(final ViewPager view) {
		mViewPager = view;
		// Replaces any listener the pager had; pass that listener to setOnPageChangeListener to
		// keep it informed.
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	public void setViewPager(final ViewPager view, final int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	public void notifyDataSetChanged() {
		// Rebuilds every tab from scratch, so call it after the adapter's page count or titles
		// change.
		removeAllViews();
		final PagerAdapter adapter = mViewPager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			final TextView tab = new TextView(getContext());
			// Copied into a final so each click listener keeps its own page index.
			final int index = i;
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(8, 16, 8, 16);
			tab.setOnClickListener(new OnClickListener() {
				public void onClick(final View v) {
					setCurrentItem(index);
				}
			});
			// Width 0 with weight 1 splits the row evenly, e.g. three tabs get a third each.
			addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		// Restores the highlight on the new tabs for the page the pager already shows.
		setCurrentItem(mViewPager.getCurrentItem());
	}

	public void setCurrentItem(final int item) {
		mSelectedTabIndex = item;
		// Also moves the pager; an index with no tab leaves every tab unselected.
		mViewPager.setCurrentItem(item);
		for (int i = 0; i < getChildCount(); i++) {
			final TextView tab = (TextView) getChildAt(i);
			tab.setSelected(i == item);
			tab.setTextColor(i == item ? Color.WHITE : Color.DKGRAY);
			tab.setBackgroundColor(i == item ? Color.rgb(0, 100, 160) : Color.rgb(220, 220, 220));
		}
	}

	public void setOnPageChangeListener(final ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	public void onPageScrollStateChanged(final int state) {
		if (mListener != null)
			mListener.onPageScrollStateChanged(state);
	}

	public void onPageScrolled(final int position, final float positionOffset,
			final int positionOffsetPixels) {
		if (mListener != null)
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	public void onPageSelected(final int position) {
		// The guard avoids setting the pager back to a page it has just selected, such as after a
		// swipe.
		if (position != mSelectedTabIndex)
			setCurrentItem(position);
		// The outer listener hears every selection, including those started by a tab click.
		if (mListener != null)
			mListener.onPageSelected(position);
	}
}
