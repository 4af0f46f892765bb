/*
 * Launches the app and checks its first screen: the four tab titles in order, the board the
 * activity holds and has saved under "csp" in the MOD0 preferences, the category names in the
 * browse page's list, and that clicking a tab moves the pager to that tab's page.
 */
package com.pelvora.android;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvodor.android.ModClassifiedsBrowseFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void startShowsTabsLoadsBoardAndCategories() {
		launch();
		final LinearLayout tabs = (LinearLayout) activity.findViewById(R.id.indicator);
		final List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs.getChildCount(); i++)
			titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
		assertEquals(Arrays.asList("BROWSE", "MY ADS", "MESSAGES", "LOCATION"), titles);

		assertEquals("Springfield Board", activity.getCsp().getName());
		// The default of 0 means a missing saved value fails this check.
		assertEquals(2007, activity.getSharedPreferences("MOD0", 0).getInt("csp", 0));

		final ModClassifiedsBrowseFragment browse = page(0);
		final ListView categories = (ListView) find(browse, R.id.clbrowselist);
		assertEquals(Arrays.asList("For Sale", "Jobs", "Premium Listings"),
				texts(categories, R.id.toptext));

		// Child 2 is the MESSAGES tab, going by the titles checked above.
		tabs.getChildAt(2).performClick();
		assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
	}
}
