/*
 * Builds the settings screen from R.xml.settings and binds three preferences by key: picking a new
 * profile picture through the Crop library, and opening the nickname and block list activities.
 * Each click listener returns true to mark the click as handled. Because the screen is pushed over
 * the profile, its view gets an opaque white background and takes the touches, and the action bar
 * title is set when the menu is created.
 */
package com.milatra.android.tab3;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.milatra.android.BasePreferenceFragment;
import com.milatra.android.BlockListActivity;
import com.milatra.android.ChangeNicknameActivity;
import com.milatra.android.R;
import com.soundcloud.android.crop.Crop;

/**
 * Settings, pushed from the Profile tab: change the profile picture, change the nickname, and
 * the blocked users.
 */
public class SettingsFragment extends BasePreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);

        // The keys must match those in R.xml.settings: findPreference returns null for an unknown
        // key, and setting the listener would then throw.
        findPreference("changeProfilePicture").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The pick result reaches MainActivty.onActivityResult, which crops the
                        // picture and uploads it while this screen is pushed.
                        Crop.pickImage(mActivity);
                        return true;
                    }
                });

        findPreference("changeNickname").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The nickname and block list screens are separate activities, not
                        // fragments pushed in the tab.
                        startActivity(new Intent(mActivity, ChangeNicknameActivity.class));
                        return true;
                    }
                });

        findPreference("blockedUsers").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        startActivity(new Intent(mActivity, BlockListActivity.class));
                        return true;
                    }
                });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pushed over the profile in the same container: cover it and keep its touches.
        view.setBackgroundColor(getResources().getColor(R.color.white));
        // A clickable view consumes touches, so none fall through to the profile list underneath.
        view.setClickable(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Sets only the title; the home button state is not changed here.
        mActivity.getActionBar().setTitle("Settings");
    }
}
