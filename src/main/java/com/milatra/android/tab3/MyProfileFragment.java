/*
 * Shows the logged-in user's profile through ProfileFragment, first setting the user id and
 * picture path that it reads, and adds editing on top. A long press on a tone row opens a dialog,
 * and the name entered there is sent by the adapter's hashtag request. Two EventBus handlers
 * refresh the nickname and the picture when they change elsewhere, and the subscription lasts from
 * onCreate to onDestroy. The options menu pushes SettingsFragment.
 */
package com.milatra.android.tab3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.milatra.android.ProfileFragment;
import com.milatra.android.R;
import com.milatra.android.adapters.TonesAdapter;
import com.milatra.android.app.UserEvents;
import com.milatra.android.model.Tone;
import com.milatra.android.utils.Constants;
import com.milatra.android.utils.Globals;

import de.greenrobot.event.EventBus;

/**
 * Profile tab: the profile of the logged-in user, also pushed when a list shows the user's own
 * picture. The menu opens the settings; a long press on a tone adds a hashtag to it.
 */
public class MyProfileFragment extends ProfileFragment {

    /**
     * Registered in onCreate and unregistered in onDestroy, so events reach this fragment only
     * between the two.
     */
    private EventBus eventBus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        eventBus = EventBus.getDefault();
        eventBus.register(this);

        // ProfileFragment reads both when its view is created.
        userId = Globals.LOGGED_USER.getId();
        imageUri = Globals.LOGGED_USER.getProfilePicturePath();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView is set before super.onCreateView runs, and listView and adapter are used only
        // after it returns.
        rootView = inflater.inflate(R.layout.fragment_my_profile, container, false);
        View view = super.onCreateView(inflater, container, savedInstanceState);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // the profile header is the list's first row
                int tonePosition = position - listView.getHeaderViewsCount();
                if (tonePosition < 0)
                    return false;

                // The row's tag holds its view holder, whose hashtags layout the request updates.
                TonesAdapter.ToneViewHolder holder = (TonesAdapter.ToneViewHolder) view.getTag();
                askHashtagName(adapter.getItem(tonePosition), holder);
                return true;
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        eventBus.unregister(this);
    }

    /**
     * Asks for the hashtag's name; the request adds it to the tone and to the row.
     */
    private void askHashtagName(final Tone tone, final TonesAdapter.ToneViewHolder holder) {
        final EditText hashtagTxt = new EditText(mActivity);
        hashtagTxt.setHint("hashtag");

        new AlertDialog.Builder(mActivity)
                .setTitle("Add a hashtag")
                .setView(hashtagTxt)
                .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is trimmed, so one made only of spaces is ignored and nothing
                        // is sent.
                        String hashtagName = hashtagTxt.getText().toString().trim();
                        if (hashtagName.length() > 0) {
                            adapter.addHashtagRequest(tone.id, hashtagName,
                                    holder.hashtagsLayout, tone.hashtags);
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * EventBus calls onEventMainThread handlers on the main thread, so they may touch views.
     */
    public void onEventMainThread(UserEvents.onSuccessfullNicknameChanged event) {
        // Shown again from the loaded profile, once it has arrived.
        if (fullProfile != null) {
            // Copies the new nickname from the logged-in user into the loaded profile and redraws
            // from it.
            fullProfile.user.setNickname(Globals.LOGGED_USER.getNickname());
            updateViews(fullProfile);
        }
    }

    public void onEventMainThread(UserEvents.onMyUserChangedProfilePicture event) {
        // imageUri is updated too, and the picture is loaded from the requests URL with the new
        // path as image_path.
        imageUri = Globals.LOGGED_USER.getProfilePicturePath();
        String uri = String.format("%s?request=download_image_android&access_key=%s&image_path=%s",
                Constants.REQUESTS_URL, Globals.ACCESS_KEY_VALUE, imageUri);
        profilePicture.setImageUrl(uri, imageLoader);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_my_profile, menu);

        // As the tab's own screen there is nothing to go up to.
        if (mActivity.getFragmentManager().getBackStackEntryCount() == 0) {
            mActivity.getActionBar().setDisplayHomeAsUpEnabled(false);
            mActivity.getActionBar().setHomeButtonEnabled(false);
        }
        // The title is the logged-in nickname both as the tab and when pushed.
        mActivity.getActionBar().setTitle(Globals.LOGGED_USER.getNickname());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                // Settings is pushed over this screen in the same container.
                mActivity.pushFragments(new SettingsFragment());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
