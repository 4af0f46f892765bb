package com.pelvora.android.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvora.android.R;
import com.pelvora.android.module.MyMapActivity;
import com.pelvora.android.standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Launches MyMapActivity, waits for the board and its categories, prints them and a picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

	@Test
	public void start() throws Exception {
		StandInServer.start();
		// the pages are laid out before the board arrives, as on a device
		final ActivityController<MyMapActivity> controller = Robolectric
				.buildActivity(MyMapActivity.class).create().visible();
		ShadowLooper.idleMainLooper();
		final MyMapActivity activity = controller.start().postCreate(null).resume().get();
		final ListView categories = (ListView) activity.findViewById(R.id.clbrowselist);
		for (int i = 0; i < 100 && categories.getAdapter().getCount() == 0; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		final LinearLayout tabs = (LinearLayout) activity.findViewById(R.id.indicator);
		System.out.println("Board: " + activity.getCsp().getName());
		for (int i = 0; i < tabs.getChildCount(); i++)
			System.out.println("Tab: " + ((TextView) tabs.getChildAt(i)).getText());
		final ListAdapter adapter = categories.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			final View row = adapter.getView(i, null, categories);
			System.out.println("Category: " + ((TextView) row.findViewById(R.id.toptext)).getText());
		}
		final View screen = activity.getWindow().getDecorView();
		final Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		final File file = new File("target/start-screen.png");
		final FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture of the screen: " + file.getAbsolutePath());
	}
}
