/*
 * Lists the conversations the logged-in user has blocked. onCreate binds an empty list to a
 * BlockListAdapter and immediately posts a "blocked_conversations" request with the global access
 * key. The response listener parses each array entry into a BlockedConversation, appends it to
 * that same list, and notifies the adapter. When nothing was added, it reveals a "no blocked
 * users" label.
 */
package com.milatra.android;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.milatra.android.adapters.BlockListAdapter;
import com.milatra.android.app.AppController;
import com.milatra.android.model.BlockedConversation;
import com.milatra.android.utils.Constants;
import com.milatra.android.utils.CustomRequest;
import com.milatra.android.utils.Globals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockListActivity extends BaseActivity {
    private static final String TAG = BlockListActivity.class.getSimpleName();

    ListView blockListView;
    ArrayList<BlockedConversation> blockedConversations;
    BlockListAdapter adapter;

    TextView txtNoBlockedUsers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_list);

        // Created before the adapter because the adapter is given this instance; the response
        // appends to it and calls notifyDataSetChanged instead of building a new list.
        blockedConversations = new ArrayList<>();

        // UI:
        blockListView = (ListView) findViewById(R.id.blockListView);
        txtNoBlockedUsers = (TextView)findViewById(R.id.txtNoBlockedUsers);

        adapter = new BlockListAdapter(this, blockedConversations);
        blockListView.setAdapter(adapter);

        createBlockedListRequest();
    }

    public void createBlockedListRequest() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("request", "blocked_conversations");
        params.put("access_key", Globals.ACCESS_KEY_VALUE);

        // new CustomRequest Volley Call:
        CustomRequest blockedConversationsReq = new CustomRequest(Request.Method.POST,
                Constants.REQUESTS_URL, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Server Response:
                try {
                    JSONArray blocked_conversations = response.getJSONArray("blocked_conversations");

                    // The list is not cleared first, so each call appends the full server list to
                    // whatever entries are already there.
                    for (int i = 0; i < blocked_conversations.length(); i++) {
                        JSONObject blocked_conversation_obj = blocked_conversations.getJSONObject(i);
                        BlockedConversation blockedConversation = new BlockedConversation(blocked_conversation_obj);

                        blockedConversations.add(blockedConversation);

                    }

                } catch (JSONException e) {
                    // A parse failure part-way keeps the entries already appended, and the refresh
                    // below still runs; for example, if entry 3 of 5 is malformed, entries 1 and 2
                    // are shown.
                    e.printStackTrace();
                }

                adapter.notifyDataSetChanged();

                // The label is only ever made visible here and never hidden again. It appears when
                // the array was empty, the "blocked_conversations" key was missing, or parsing
                // failed on the first entry.
                if (blockedConversations.size() == 0) {
                    txtNoBlockedUsers.setVisibility(View.VISIBLE);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());

                // On any error the list stays empty and the label is left untouched; only a lost
                // connection produces a dialog.
                if (error instanceof NoConnectionError) {
                    new AlertDialog.Builder(BlockListActivity.this)
                            .setMessage("No internet Access, Check your internet connection")
                            .show();
                }
            }
        });

        //Adding request to request queue
        AppController.getInstance().addToRequestQueue(blockedConversationsReq);
    }

}
