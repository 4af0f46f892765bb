/*
 * Base type for pager pages; each implements onConfig, which the activity calls after a board
 * loads.
 */
package com.evvodor.android;

import android.support.v4.app.Fragment;

public abstract class ClassifiedFragment extends Fragment {
  public abstract void onConfig();
}
