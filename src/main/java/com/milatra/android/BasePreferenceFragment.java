/*
 * Gives preference screens the same action-bar behaviour as BaseFragment: caches the MainActivty
 * host, clears the menu, blanks the title, shows the up arrow, and routes the home button to the
 * host's popFragments. Unlike BaseFragment, it does not call setHomeButtonEnabled.
 */
package com.milatra.android;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class BasePreferenceFragment extends PreferenceFragment {

    public MainActivty mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Throws ClassCastException unless the host activity is a MainActivty.
        mActivity = (MainActivty)getActivity();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                mActivity.popFragments();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();

        mActivity.getActionBar().setTitle("");
        mActivity.getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_TITLE);
    }

    public boolean onBackPressed() {
        return false;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
