/*
 * Lets the logged-in user choose a new nickname, showing the current one from Globals.LOGGED_USER.
 * The button handler sends an "update_nickname" POST with the access key while a progress dialog
 * is shown. On success it updates the in-memory user, stores the nickname in SharedPreferences,
 * and posts an EventBus event for other listeners. The screen then closes once the confirmation
 * dialog is acknowledged. A taken nickname and any other result each get their own dialog, and
 * each response branch and the error listener dismiss the progress dialog.
 */
package com.milatra.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.milatra.android.app.AppController;
import com.milatra.android.app.UserEvents;
import com.milatra.android.utils.Constants;
import com.milatra.android.utils.CustomRequest;
import com.milatra.android.utils.Globals;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeNicknameActivity extends BaseActivity {
    private static final String TAG = ChangeNicknameActivity.class.getSimpleName();

    TextView currentNickname;
    EditText newNicknameEditText;

    /**
     * Replaced on each changeNicknameRequest call; the listeners dismiss whichever dialog this
     * field holds when they run.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_nickname);

        // UI
        currentNickname = (TextView) findViewById(R.id.currentNickname);
        newNicknameEditText = (EditText)findViewById(R.id.newNicknameEditText);

        // Requires Globals.LOGGED_USER to be set before this screen is opened.
        currentNickname.setText(Globals.LOGGED_USER.getNickname());

    }

    public void changeNicknameRequest(final String newNickname) {
        progressDialog = ProgressDialog.show(ChangeNicknameActivity.this,
                "Please wait...", "Changing nickname...", true);
        // The final true makes the spinner indeterminate. Cancelable lets back dismiss it, but the
        // request keeps running and its listener still shows the outcome dialog.
        progressDialog.setCancelable(true);
        progressDialog.show();

        Map<String, String> params = new HashMap<String, String>();
        params.put("request", "update_nickname");
        // Sent exactly as typed, including an empty string or surrounding spaces; nothing is
        // checked on the device.
        params.put("nickname", newNickname);
        params.put("access_key", Globals.ACCESS_KEY_VALUE);

        CustomRequest updateNicknameReq = new CustomRequest(Request.Method.POST,
                Constants.REQUESTS_URL, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                //Server Response:
                try {
                    // result String :
                    String result = response.getString("result");

                    // Three outcomes: "successful", "nickname-already-used", and any other value,
                    // which is reported as having no nickname changes left.
                    if (result.equals("successful")) {

                        // Change nickname in app:
                        Globals.LOGGED_USER.setNickname(newNickname);

                        // Put nickname in SharedPreferences for later use:
                        SharedPreferences sharedPref = getSharedPreferences(
                                "Milatra", Context.MODE_PRIVATE);
                        // The in-memory user was updated first, so the value written below is read
                        // back from Globals.LOGGED_USER.
                        SharedPreferences.Editor editor = sharedPref.edit();

                        // Stored under "userNickName" in the "Milatra" preferences file; anything
                        // reading it must use the same file and key.
                        editor.putString("userNickName", Globals.LOGGED_USER.getNickname());
                        // apply() writes asynchronously, so the UI thread does not wait on disk.
                        editor.apply();

                        //may be more than one listener , call EventBus:
                        EventBus.getDefault().post(new UserEvents.onSuccessfullNicknameChanged());

                        //show alert dialog with user new nickname and SUCCESSFULL message:
                        new AlertDialog.Builder(ChangeNicknameActivity.this)
                                .setTitle("Congratulations")
                                .setMessage("Your new nickname is " + newNickname)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The screen closes only through OK; dismissing the dialog
                                        // with back leaves this activity open.
                                        finish();
                                    }
                                })
                                .show();

                    } else if (result.equals("nickname-already-used")) {
                        new AlertDialog.Builder(ChangeNicknameActivity.this)
                                .setMessage("This nickname is already used, please pick another one")
                                .show();
                    } else {
                        new AlertDialog.Builder(ChangeNicknameActivity.this)
                                .setMessage("You have no available nickname changes")
                                .show();
                    }
                    // Reached after all three result branches; a missing "result" key jumps to the
                    // catch, which also dismisses the dialog.
                    progressDialog.dismiss();

                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                progressDialog.dismiss();
                // Timeouts and server errors just close the spinner with no message; only
                // connection loss shows a dialog.
                if (error instanceof NoConnectionError) {
                    new AlertDialog.Builder(ChangeNicknameActivity.this)
                            .setMessage("No internet Access, Check your internet connection")
                            .show();
                }
            }
        });

        // Adding request to request queue
        updateNicknameReq.setRetryPolicy(new DefaultRetryPolicy(500000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(updateNicknameReq);

    }

    public void ChangeNicknameAction(View view) {

        changeNicknameRequest(newNicknameEditText.getText().toString());

    }
}
