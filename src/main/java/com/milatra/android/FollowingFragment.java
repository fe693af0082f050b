/*
 * Shows the users whom the account in the fragment's "userId" argument follows. While resumed it
 * hides the host activity's tab bar, which it restores on pause, and it titles the action bar
 * "Following". Each time its view is created, it builds a fresh list and adapter and posts a
 * "get_following_list" request. The response listener hides the progress bar, turns each entry of
 * the "users" array into a User, appends it to that list, and refreshes the adapter.
 */
package com.milatra.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.milatra.android.adapters.UsersAdapter;
import com.milatra.android.app.AppController;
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

public class FollowingFragment extends BaseFragment {

    ArrayList<User> userList;
    String userId;
    ListView usersListView;
    UsersAdapter adapter;
    ProgressBar progressBarLoadLikers;

    @Override
    public void onResume() {
        super.onResume();
        // The tab bar is hidden only between this onResume and the matching onPause, so the two
        // calls must stay paired.
        mActivity.getTabHost().setVisibility(View.GONE);

    }

    @Override
    public void onPause() {
        super.onPause();
        mActivity.getTabHost().setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        mActivity.getActionBar().setTitle("Following");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs an arguments bundle; without one this line throws NullPointerException, and a
        // missing "userId" key leaves userId null for the request parameters.
        userId = (getArguments().getString("userId"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        userList = new ArrayList<>();

        View rootView = inflater.inflate(R.layout.fragment_users, container, false);

        //UI
        usersListView = (ListView) rootView.findViewById(R.id.usersListView);
        progressBarLoadLikers = (ProgressBar) rootView.findViewById(R.id.progressBarLoadLikers);

        adapter = new UsersAdapter(mActivity, userList);
        usersListView.setAdapter(adapter);

        createFollowingRequest(userList);

        return rootView;
    }

    /**
     * The parameter shadows the field, but both refer to the list the adapter was given in
     * onCreateView.
     */
    void createFollowingRequest(final ArrayList<User> userList) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("request", "get_following_list");
        params.put("access_key", Globals.ACCESS_KEY_VALUE);
        // Here the id is sent as the follower, so the server returns the accounts this user
        // follows; the followers screen uses followed_user_id instead.
        params.put("follower_user_id", userId);

        CustomRequest followingReq = new CustomRequest(Request.Method.POST,
                Constants.REQUESTS_URL, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // hide progress bar from Ui
                progressBarLoadLikers.setVisibility(View.GONE);

                try {
                    // result String :
                    String result = response.getString("result");

                    // Any other result leaves the list empty with no message shown.
                    if (result.equals("successful")) {

                        JSONArray users_array = response.getJSONArray("users");

                        for (int i = 0; i < users_array.length(); i++) {
                            // create JSONObject from jsonArray
                            JSONObject obj = (JSONObject) users_array.get(i);

                            User user = new User(obj);

                            userList.add(user);
                        }
                        // Skipped when parsing throws part-way, so users added before the bad
                        // entry stay in the list but are not shown until the next refresh.
                        adapter.notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("wewea", "Error: " + error.getMessage());
                // Errors are only logged and the spinner hidden; no dialog is shown.
                progressBarLoadLikers.setVisibility(View.GONE);
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(followingReq);
    }
}
