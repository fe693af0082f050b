/*
 * Base class for fragments hosted by MainActivty: it caches the host, enables an options menu, and
 * resets the action bar to a blank title with an up arrow whose press pops the host's fragment
 * stack. Subclasses may override onBackPressed and onActivityResult, whose defaults do nothing.
 */
package com.milatra.android;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class BaseFragment extends Fragment {

    public MainActivty mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Throws ClassCastException if the fragment is attached to any other activity type; every
        // subclass relies on mActivity being the host.
        mActivity = (MainActivty) getActivity();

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
        // Clearing first removes menu items that other fragments or the activity added before this
        // fragment's title and up arrow are set.
        menu.clear();
        mActivity.getActionBar().setTitle("");
        mActivity.getActionBar().setHomeButtonEnabled(true);
        mActivity.getActionBar().setDisplayOptions(
                ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
    }

    public boolean onBackPressed() {
        return false;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
