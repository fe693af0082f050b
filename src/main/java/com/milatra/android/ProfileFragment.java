/*
 * Shows one user's profile as a header (picture, nickname, counts) above a list of that user's
 * tones. Creating the view builds the header and wires its clicks to the image viewer and to the
 * followers and following screens. It then attaches an adapter over toneList, shows a progress
 * dialog and posts a full_profile request. The response handler appends tones to toneList, wraps
 * user, statistics, tones and the follow flag in a FullProfile, and passes it to updateViews,
 * which fills the header and refreshes the list. userId, imageUri and rootView must be set before
 * onCreateView runs.
 */
package com.milatra.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.milatra.android.adapters.ProfileTonesAdapter;
import com.milatra.android.app.AppController;
import com.milatra.android.model.FullProfile;
import com.milatra.android.model.Statistics;
import com.milatra.android.model.Tone;
import com.milatra.android.model.User;
import com.milatra.android.utils.Constants;
import com.milatra.android.utils.CustomRequest;
import com.milatra.android.utils.Globals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends TonesFragment {


    /**
     * Profile owner's id; it is sent as profile_user_id and handed to the followers and following
     * screens, so it must be set before the view is created.
     */
    public String  userId;
    /**
     * Server path of the profile picture; it is sent as image_path to build the picture URL and
     * passed unchanged to ImageViewer for the full-size view.
     */
    public String imageUri;
    public FullProfile fullProfile;
    public NetworkImageView profilePicture;
    public ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    public ProfileTonesAdapter adapter;
    public View rootView;

    /**
     * Shared with the adapter: the response handler appends to this same list, and
     * notifyDataSetChanged then makes the list show the new tones.
     */
    public ArrayList<Tone> toneList;

    TextView nicknameTxt;
    TextView numTonesTxt;
    TextView numFollowersTxt;
    TextView numFollowingTxt;
    LinearLayout followersRowLayout;
    LinearLayout followingRowLayout;

    public TextView txtNoTones;

    ProgressDialog ringProgressDialog;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,

                             Bundle savedInstanceState) {
        // The header is inflated without a parent and later added to the list as a header view, so
        // it scrolls together with the tones.
        View header = inflater.inflate(R.layout.profile_header, null);
        profilePicture = (NetworkImageView) header.findViewById(R.id.profilePicture);
        nicknameTxt = (TextView) header.findViewById(R.id.nicknameTxt);
        numTonesTxt = (TextView) header.findViewById(R.id.numTones);
        numFollowersTxt = (TextView) header.findViewById(R.id.numFollowers);
        numFollowingTxt = (TextView) header.findViewById(R.id.numFollowing);

        followersRowLayout= (LinearLayout) header.findViewById(R.id.followersRowLayout);
        followingRowLayout= (LinearLayout) header.findViewById(R.id.followingRowLayout);

        // Builds a download URL from the request endpoint, the access key and imageUri;
        // NetworkImageView fetches it through the shared ImageLoader.
        String uri = String.format("%s?request=download_image_android&access_key=%s&image_path=%s",
                Constants.REQUESTS_URL, Globals.ACCESS_KEY_VALUE, imageUri);

        profilePicture.setImageUrl(uri, imageLoader);
        profilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, ImageViewer.class);
                intent.putExtra("ImageUri", imageUri);
                startActivity(intent);
            }
        });

        // Both rows open a new fragment that gets this profile's userId under the key "userId" and
        // is pushed through the activity.
        followersRowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FollowersFragment followersFragment = new FollowersFragment();
                Bundle args = new Bundle();
                args.putString("userId", userId);
                followersFragment.setArguments(args);
                mActivity.pushFragments(followersFragment);
            }
        });

        followingRowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FollowingFragment followingFragment = new FollowingFragment();
                Bundle args = new Bundle();
                args.putString("userId", userId);
                followingFragment.setArguments(args);
                mActivity.pushFragments(followingFragment);
            }
        });


        // rootView must already hold a layout containing tonesListView and txtNoTones, or these
        // lookups fail.
        listView = (ListView) rootView.findViewById(R.id.tonesListView);
        txtNoTones = (TextView) rootView.findViewById(R.id.txtNoTones);

        // A new list is made each time the view is created, so a recreated view does not keep
        // tones from an earlier load.
        toneList = new ArrayList<>();
        adapter = new ProfileTonesAdapter(mActivity, toneList);
        // The header is added before setAdapter, which older ListView versions require.
        listView.addHeaderView(header);
        listView.setAdapter(adapter);

        // Loading starts only after the views exist, because the success handler writes into them.
        launchRingDialog();
        return rootView;
    }



    /**
     * Shows a blocking, non-cancelable dialog and starts the profile request. The success handler
     * dismisses it after the views are updated, the error handler at once.
     */
    public void launchRingDialog() {
        ringProgressDialog = ProgressDialog.show(mActivity, "Loading...",
                "It may take a few seconds to complete the operation...", true);
        ringProgressDialog.setCancelable(false);
        createFullProfileRequest(userId);
    }


    /**
     * One POST returns three sections (user_result, statistics_result, tones_result), each
     * carrying its own result flag and handled on its own.
     */
    public void createFullProfileRequest(String profileUserId) {

        Map<String, String> params = new HashMap<>();
        params.put("request", "full_profile");
        params.put("access_key", Globals.ACCESS_KEY_VALUE);
        params.put("profile_user_id", profileUserId);

        CustomRequest fullProfileReq = new CustomRequest(Request.Method.POST,
                Constants.REQUESTS_URL, params,  new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject user_result = (response.getJSONObject("user_result"));
                    User user = null;

                    // A section whose result is not "successful" leaves its object null; for
                    // example, a user_result of "failed" keeps user null, so updateViews leaves
                    // the nickname unchanged.
                    if (user_result.getString("result").equals("successful")) {
                        JSONObject obj = user_result.getJSONObject("user");
                        user = new User(obj);
                    }

                    // The follow flag is read whether or not the user lookup succeeded.
                    Boolean is_followed = user_result.getBoolean("is_followed");

                    JSONObject statistics_result = (response.getJSONObject("statistics_result"));
                    Statistics statistics = null;

                    if (statistics_result.getString("result").equals("successful")) {
                        JSONObject obj = statistics_result.getJSONObject("statistics");
                        statistics = new Statistics(obj);
                    }

                    JSONObject tones_result = (response.getJSONObject("tones_result"));

                    if (tones_result.getString("result").equals("successful")) {
                        JSONArray tones_array = tones_result.getJSONArray("tones");

                        // Tones are appended in server order after any already in toneList.
                        for (int i = 0; i < tones_array.length(); i++) {

                            JSONObject obj = (JSONObject) tones_array.get(i);
                            Tone tone = new Tone(obj);

                            toneList.add(tone);
                        }
                    }

                    fullProfile = new FullProfile(user, statistics, toneList, is_followed);
                    updateViews(fullProfile);

                    ringProgressDialog.dismiss();


                } catch (JSONException e) {
                    // A malformed response is only printed; nothing is shown to the user.
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("ProfileFragment", "Error: " + error.getMessage());
                // On a network or server error the dialog closes and the header keeps its layout
                // defaults.
                ringProgressDialog.dismiss();
            }

        });

        AppController.getInstance().addToRequestQueue(fullProfileReq);
    }

    public void updateViews(FullProfile fullProfile) {
        // Either part may have failed on the server; its fields then stay as they are.
        if (fullProfile.user != null)
            nicknameTxt.setText(fullProfile.user.getNickname());
        if (fullProfile.statistics != null) {
            numTonesTxt.setText(fullProfile.statistics.tonesPublished);
            numFollowersTxt.setText(fullProfile.statistics.numFollowers);
            numFollowingTxt.setText(fullProfile.statistics.numFollowing);
        }

        // toneList was filled in place and the adapter holds the same list, so this call makes the
        // new rows appear.
        adapter.notifyDataSetChanged();
    }

}
