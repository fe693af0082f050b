/*
 * Shared list view and tones adapter fields for the tone list screens, with no behaviour of its
 * own.
 */
package com.milatra.android;

import android.widget.ListView;

import com.milatra.android.adapters.TonesAdapter;

/**
 * Base of the screens that list tones (featured, hashtag and profile tones).
 */
public class TonesFragment extends BaseFragment {

    public ListView listView;
    public TonesAdapter tonesAdapter;
}
