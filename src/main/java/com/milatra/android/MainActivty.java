/*
 * Hosts the five-tab main screen and the navigation between tabs and pushed screens. A
 * FragmentTabHost shows one fragment per tab in realtabcontent, and pushFragments stacks extra
 * screens over the current tab on the fragment back stack. onBackPressed first lets the visible
 * fragment handle Back, then pops that stack, then walks back through tabidsOrder, the visit
 * history kept by onTabChanged. While a screen is pushed, activity results go to that screen and
 * drive the pick, crop and upload of the profile picture, whose outcome is posted through
 * EventBus. Resume, pause and destroy report foreground state to AppController.
 */
package com.milatra.android;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v13.app.FragmentTabHost;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soundcloud.android.crop.Crop;
import com.milatra.android.app.AppController;
import com.milatra.android.app.UserEvents;
import com.milatra.android.tab0.FeaturedTonesFragment;
import com.milatra.android.tab1.ConversationsFragment;
import com.milatra.android.tab2.NewConversationFragment;
import com.milatra.android.tab3.MyProfileFragment;
import com.milatra.android.tab4.RecentNotificationsFragment;
import com.milatra.android.utils.Constants;
import com.milatra.android.utils.Globals;
import com.milatra.android.utils.MultipartRequest;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivty extends FragmentActivity implements
        TabHost.OnTabChangeListener {

    /**
     * Exposed through getTabHost so pushed screens can hide and show the tab bar.
     */
    private FragmentTabHost mTabHost;

    // order of visited tabs, most recent last
    public ArrayList<Integer> tabidsOrder = new ArrayList<Integer>();

    /**
     * Public, and null when the activity is started without the "conversationId" extra.
     */
    public String conversationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // enables the ActionBar
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);

        setContentView(R.layout.activity_main);

        // init mTabHost and 5 tabs
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // Set before the tabs are added, so the automatic selection of the first added tab is
        // recorded in tabidsOrder too.
        mTabHost.setOnTabChangedListener(this);
        // setup must run before addTab; tabs use the platform FragmentManager and realtabcontent,
        // the same ones pushFragments and popFragments use.
        mTabHost.setup(this, getFragmentManager(), R.id.realtabcontent);

        initializeTabs();

        // get intent info
        conversationId = getIntent().getStringExtra("conversationId");

        // change background color
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));

        // change title color
        int actionBarTitle = Resources.getSystem().getIdentifier("action_bar_title",
                "id", "android");
        // getIdentifier returns 0 when no such system id exists, and the recolor is then skipped.
        if (actionBarTitle > 0) {
            TextView title = (TextView) findViewById(actionBarTitle);
            if (title != null) {
                title.setTextColor(Color.parseColor("#222222"));
            }
        }

        // set default tab as ConversationsFragment
        mTabHost.setCurrentTab(1);

        // Adding the first tab selected tab 0, and the call above selected tab 1, giving [0, 1].
        // remove(0) takes an int, so it removes by index, leaving [1]; Back on Conversations then
        // closes the app.
        tabidsOrder.remove(0);

    }

    /**
     * The order of these calls fixes the tab indexes used elsewhere: 0 Featured, 1 Conversations,
     * 2 New Conversation, 3 Profile, 4 Recents. No arguments are passed to any tab fragment.
     */
    public void initializeTabs() {


        mTabHost.addTab(
                mTabHost.newTabSpec("Featured")
                        .setIndicator(createTabView("Featured", R.drawable.tab0_selector))
                , FeaturedTonesFragment.class, null);


        mTabHost.addTab(
                mTabHost.newTabSpec("Conversations").setIndicator(
                        createTabView("Conversations", R.drawable.tab1_selector)),
                ConversationsFragment.class, null);

        // The middle tab uses its own layout with an icon and no text.
        mTabHost.addTab(
                mTabHost.newTabSpec("New Conversation").setIndicator(
                        createNewConversationTabView(R.drawable.ic_microphone)),
                NewConversationFragment.class, null);

        mTabHost.addTab(
                mTabHost.newTabSpec("Profile").setIndicator(
                        createTabView("Profile", R.drawable.tab3_selector)),
                MyProfileFragment.class, null);

        mTabHost.addTab(
                mTabHost.newTabSpec("Recents").setIndicator(
                        createTabView("Recents", R.drawable.tab4_selector)),
                RecentNotificationsFragment.class, null);

    }

    public TabHost getTabHost() {
        return mTabHost;
    }

    public View createTabView(String text, int imageResourceId) {
        // Inflated with a null parent, because the tab host attaches the indicator view itself.
        View view = LayoutInflater.from(this).inflate(R.layout.tab_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.tab_text_view);
        tv.setText(text);

        ImageView imageView = (ImageView) view.findViewById(R.id.tab_image_view);
        imageView.setImageResource(imageResourceId);
        return view;
    }

    public View createNewConversationTabView(int imageResourceId) {
        View view = LayoutInflater.from(this).inflate(
                R.layout.tab_layout_new_conversation, null);

        ImageView imageView = (ImageView) view.findViewById(R.id.tab_image_view);
        imageView.setImageResource(imageResourceId);
        return view;
    }

    // Tabs change callback
    @Override
    public void onTabChanged(String tabId) {
        // Records the index rather than tabId, so history entries match the arguments later given
        // to setCurrentTab.
        int position = mTabHost.getCurrentTab();

        // A revisited tab moves to the end instead of appearing twice; for example [1, 3] and then
        // tab 1 gives [3, 1]. Integer.valueOf makes remove work by value, not by index.
        if (tabidsOrder.contains(position)) {
            tabidsOrder.remove(Integer.valueOf(position));
        }
        tabidsOrder.add(position);

    }

    /*
	 * Fragments Methods, compatible with back-button feature
	 */

    public void pushFragments(Fragment fragment) {

        // Same manager and container as the tab host, so pushed screens share the back stack that
        // onBackPressed and onActivityResult check.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        // add, not replace, keeps the screen underneath; it is hidden, so menu taps reach only the
        // pushed screen. addToBackStack lets popFragments undo the push and show it again.
        Fragment current = fm.findFragmentById(R.id.realtabcontent);
        if (current != null)
            ft.hide(current);
        ft.add(R.id.realtabcontent, fragment).addToBackStack(null);
        ft.commit();

    }

    @Override
    public void onBackPressed() {

        Fragment mainFragment = getFragmentManager().findFragmentById(
                R.id.realtabcontent);

        // A preference screen is always popped; any other visible fragment is cast to BaseFragment
        // and gets the first chance to consume Back.
        if (mainFragment instanceof BasePreferenceFragment) {
            popFragments();
        } else {

            // A true return means the fragment handled Back, and nothing else happens here.
            if (((BaseFragment) mainFragment).onBackPressed() == false) {

                // no pushed fragments: go back to the previous tab, or close the app
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    // One entry left means it is the current tab, so there is no earlier tab to
                    // return to.
                    if (tabidsOrder.size() == 1) {
                        finish();

                        // closes the activities listening for KILL_ME
                        Intent killIntent = new Intent();
                        killIntent.setAction("KILL_ME");
                        sendBroadcast(killIntent);

                    } else {
                        // The departed tab goes first; selecting the previous one then moves
                        // it to the end of the list again.
                        tabidsOrder.remove(tabidsOrder.size() - 1);
                        // Example: history [1, 3, 4] on tab 4 becomes [1, 3], tab 3 is selected,
                        // and onTabChanged moves 3 to the end, still [1, 3].
                        mTabHost.setCurrentTab(tabidsOrder.get(tabidsOrder.size() - 1));
                    }
                } else {
                    popFragments();
                }

            }

        }

    }

    /*
     * pop fragment method
     */
    public void popFragments() {
        FragmentManager fm = getFragmentManager();
        // popBackStack is asynchronous; the hidden screen below is shown again once the reversed
        // transaction runs.
        fm.popBackStack();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {

        // Results are handled only while a pushed screen is on top; otherwise they are dropped,
        // including picture picks.
        if (getFragmentManager().getBackStackEntryCount() != 0) {

            // The top fragment gets every result first, whatever its request code.
            getFragmentManager().findFragmentById(R.id.realtabcontent)
                    .onActivityResult(requestCode, resultCode, result);

            if (resultCode == RESULT_OK) {
                // A picked image starts a square crop into cropped.jpg in the cache directory,
                // replacing any earlier crop; the crop result returns to this method with
                // REQUEST_CROP.
                if (requestCode == Crop.REQUEST_PICK) {

                    Uri outputUri = Uri.fromFile(new File(getCacheDir(),
                            "cropped.jpg"));
                    new Crop(result.getData()).output(outputUri).asSquare()
                            .start(this);

                } else {
                    if (requestCode == Crop.REQUEST_CROP) {
                        File imageFile = new File(Crop.getOutput(result).getPath());
                        uploadProfilePicture(imageFile);
                    }
                }
            }
        }
    }

    /**
     * Posts a started event before sending. A successful reply stores the new path in the logged
     * user and in the "userProfilePath" preference, then posts a changed event. Any other reply,
     * or a JSON error, posts nothing further.
     */
    private void uploadProfilePicture(File imageFile) {

        EventBus.getDefault().post(new UserEvents.onMyUserStartedChangeProfilePicture());

        // create profilePictureRequest
        Map<String, String> params = new HashMap<String, String>();
        params.put("request", "change_profile_picture");
        params.put("access_key", Globals.ACCESS_KEY_VALUE);

        MultipartRequest uploadFileReq = new MultipartRequest(Constants.REQUESTS_URL,
                imageFile, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            if (response.getString("result").equals("successful")) {

                                Globals.LOGGED_USER.setProfilePicturePath(response
                                        .getString("path"));

                                // edit last user profile path data
                                SharedPreferences sharedPrefrences = getSharedPreferences(
                                        "Milatra", MODE_PRIVATE);

                                sharedPrefrences
                                        .edit()

                                        .putString(
                                                "userProfilePath",
                                                Globals.LOGGED_USER
                                                        .getProfilePicturePath())

                                        .apply();

                                EventBus.getDefault().post(new UserEvents.onMyUserChangedProfilePicture());

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof NoConnectionError) {
                    new AlertDialog.Builder(MainActivty.this).setMessage(
                            "No internet Access, Check your internet connection").show();
                }
            }
        });

        // long timeout for the upload
        uploadFileReq.setRetryPolicy(new DefaultRetryPolicy(
                500000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(uploadFileReq);

    }

    // updates online status
    @Override
    public void onResume() {
        super.onResume();

        // The enter request is sent only when AppController flags that the app had been in the
        // background.
        if (AppController.getInstance().wasInBackground)
            AppController.getInstance().createEnterRequest();

        AppController.getInstance().stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Each pause starts AppController's transition timer, and each resume stops it again.
        AppController.getInstance().startActivityTransitionTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sent on every destroy of this activity, including a restart for a configuration change.
        AppController.getInstance().createExitRequest();

    }

}
