package com.pelvora.android;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvora.android.module.MyMapActivity;
import com.pelvora.android.standin.StandInServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// Starts the app on the stand-in server, with background work run in line
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ActivityController<MyMapActivity> controller;
	protected MyMapActivity activity;

	@Before
	public void startServer() {
		StandInServer.start();
		StandInServer.reset();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	protected MyMapActivity launch() {
		// the pages are laid out before the board arrives, as on a device
		controller = Robolectric.buildActivity(MyMapActivity.class).create().visible();
		idle();
		controller.start().postCreate(null).resume();
		activity = controller.get();
		idle();
		return activity;
	}

	protected void idle() {
		ShadowLooper.idleMainLooper();
	}

	@SuppressWarnings("unchecked")
	protected <T extends Fragment> T page(final int position) {
		return (T) activity.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.pager + ":" + position);
	}

	protected View find(final Fragment page, final int id) {
		return page.getView().findViewById(id);
	}

	protected void click(final Fragment page, final int id) {
		find(page, id).performClick();
		idle();
	}

	// The texts of a view of each row of a list
	protected static List<String> texts(final ListView list, final int id) {
		final List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			final View row = list.getAdapter().getView(i, null, list);
			final TextView text = row == null ? null : (TextView) row.findViewById(id);
			if (text != null)
				out.add(text.getText().toString());
		}
		return out;
	}

	// Clicks with the background work held back: whether the request went out in the click itself
	protected boolean sentInClick(final Fragment page, final int id, final String part) {
		final List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		find(page, id).performClick();
		final boolean sent = requested(part);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		for (final Runnable work : held)
			work.run();
		idle();
		return sent;
	}

	// Points the server address (baseURL) of a page or screen of the given class at a host that can't be reached
	protected static void unreachable(final Object owner, final Class<?> type) throws Exception {
		final Field address = type.getDeclaredField("baseURL");
		address.setAccessible(true);
		address.set(owner, "http://nosuchhost.example/uba.php");
	}

	protected static boolean requested(final String part) {
		for (final String request : StandInServer.requests()) {
			if (request.contains(part))
				return true;
		}
		return false;
	}
}
