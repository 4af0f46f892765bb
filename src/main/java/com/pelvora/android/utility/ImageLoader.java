/*
 * Shows a placeholder at once, then downloads and decodes the picture on a new thread, caches the
 * bitmap by URL and sets it on the UI thread. Cache reads and writes hold the map's lock because
 * worker threads write to it. The cache keeps every bitmap for the object's life.
 */
package com.pelvora.android.utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.evvodor.android.FetchURL;
import com.pelvora.android.R;

import java.util.HashMap;
import java.util.Map;

// Loads pictures from the web on a thread, keeps them, and shows them in image views
public class ImageLoader {
	private final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public ImageLoader(final Context context) {
	}

	public void DisplayImage(final String url, final Activity activity,
			final ImageView imageView) {
		// Anything not starting with "http", including null and "", gets the placeholder and no
		// download.
		if (url == null || !url.startsWith("http")) {
			imageView.setImageResource(R.drawable.noimage);
			return;
		}
		synchronized (cache) {
			// A cached URL is shown at once and not downloaded again.
			if (cache.containsKey(url)) {
				imageView.setImageBitmap(cache.get(url));
				return;
			}
		}
		imageView.setImageResource(R.drawable.noimage);
		// One thread per uncached call; two calls for the same URL before the first finishes both
		// download it.
		new Thread() {
			@Override
			public void run() {
				final byte[] bytes = FetchURL.getByte(url);
				final Bitmap bitmap = bytes == null ? null : BitmapFactory
						.decodeByteArray(bytes, 0, bytes.length);
				// A failed download or decode leaves the placeholder and caches nothing, so the
				// next call tries again.
				if (bitmap == null)
					return;
				synchronized (cache) {
					cache.put(url, bitmap);
				}
				// The caller must set the view's tag to this URL, or the bitmap is cached but
				// never shown here.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// the view may show another row by now
						if (url.equals(imageView.getTag()))
							imageView.setImageBitmap(bitmap);
					}
				});
			}
		}.start();
	}
}
