/*
 * Shows the account-activation screen for the email address passed in by the launching Intent. It
 * offers two actions: continue to login with that email, or ask the server to send the activation
 * key again. The resend path builds a POST parameter map and wraps it in a CustomRequest with
 * success and error listeners. It then enqueues the request on the shared AppController queue, and
 * the listeners run later and only show dialogs.
 */
package com.milatra.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.milatra.android.app.AppController;
import com.milatra.android.utils.Constants;
import com.milatra.android.utils.CustomRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivationActivity extends Activity {
    private static final String TAG = BlockListActivity.class.getSimpleName();

    /**
     * Set once in onCreate from the "email" extra; null if the launching Intent carried none, and
     * both actions then pass that null on.
     */
    String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);

        email = getIntent().getStringExtra("email");
    }

    public void sendResendActivation() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("request", "resend_activation_key");
        params.put("email", email);

        CustomRequest resendActivationReq = new CustomRequest(Request.Method.POST,
                Constants.REQUESTS_URL, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    String result = response.getString("result");
                    // Only "successful" shows a dialog; any other result value is ignored
                    // silently, and a missing "result" key lands in the catch below.
                    if (result.equals("successful")) {
                        // Resend Activation key:
                        new AlertDialog.Builder(ActivationActivity.this)
                                .setMessage("Check your email for the activation key (Be sure to check the spam folder!)")
                                .show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());

                // Other Volley errors such as timeouts or server errors are only logged, with no
                // dialog.
                if (error instanceof NoConnectionError) {
                    new AlertDialog.Builder(ActivationActivity.this)
                            .setMessage("No internet Access, Check your internet connection")
                            .show();
                }

            }
        });

// Adding request to request queue
        AppController.getInstance().addToRequestQueue(resendActivationReq);
    }

    public void ActivatedAction(View view) {
        Intent intent = new Intent(this, LoginActivty.class);
        intent.putExtra("email", email);
        // This activity is not finished, so pressing back from login returns to this screen.
        startActivity(intent);

    }

    public void ResendActivationAction(View view) {

        sendResendActivation();

    }
}
