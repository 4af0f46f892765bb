/*
 * Activity that only defers to ModClassifieds' onCreate and adds no behavior of its own.
 */
package com.pelvora.android.module;

import android.os.Bundle;

import com.evvodor.android.ModClassifieds;

public class MyMapActivity extends ModClassifieds {
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	}

}
