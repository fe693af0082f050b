/*
 * Registers a new account from email, password, confirmation and nickname fields. RegisterAction
 * runs validateInput, which shows one alert for the first failing check; the register_new_user
 * request is posted only when all checks pass. If the server answers
 * "successful-activation-required", the activity opens ActivationActivity with the email and
 * closes itself. Other answers and lost connections are shown as alerts.
 */
package com.milatra.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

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

public class RegisterActivity extends Activity {

    private static final String TAG = BlockListActivity.class
            .getSimpleName();

    EditText emailTxt;
    EditText passwordTxt;
    EditText confirmPasswordTxt;
    EditText nicknameTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        emailTxt = (EditText) findViewById(R.id.emailTxt);
        passwordTxt = (EditText) findViewById(R.id.passwordTxt);
        confirmPasswordTxt = (EditText) findViewById(R.id.confirmPasswordTxt);
        nicknameTxt = (EditText) findViewById(R.id.nicknameTxt);
    }

    /**
     * The request is sent only when every local check passes; a failed check has already shown its
     * alert.
     */
    public void RegisterAction(View v){

        if (validateInput()) {
            sendRegisterRequest();
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure; "abc" in both password fields
     * passes the match check but fails on length, while "abc" and "abd" report the mismatch first.
     */
    boolean validateInput(){

        if (!isEmailValid(emailTxt.getText())){
            showAlertDialog("You have entered an invalid email");
        }else if ( !(passwordTxt.getText().toString().equals(confirmPasswordTxt.getText().toString()))){
            showAlertDialog("Passwords do not match");
        }else if (!isValidPassword(passwordTxt.getText().toString())){
            showAlertDialog("Password's characters length should be minimum 6 and maximum 24");
        }else if (!isValidNickname(nicknameTxt.getText().toString())){
            showAlertDialog("Nickname's characters length should be minimum 3 and maximum 14");
        }else {
            return  true;
        }
        return false;
    }

    void showAlertDialog(String message){
        new AlertDialog.Builder(this).setMessage(message).show();
    }


    /**
     * Bounds are inclusive: 3 and 14 characters pass, while "Al" with 2 fails.
     */
    boolean isValidNickname(String nickname) {
        if (nickname.length() >= 3 && nickname.length() <= 14) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Inclusive range of 6 to 24 characters, with no rule on which characters are used.
     */
    boolean isValidPassword(String password) {
        if (password.length() >= 6 && password.length() <= 24) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses Android's built-in email pattern, and the whole text must match it, not just part.
     */
    boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }


    /**
     * Sends the raw field values; nothing is trimmed, so surrounding spaces are sent and also
     * count toward the length checks.
     */
    public void sendRegisterRequest(){
        Map<String, String> params = new HashMap<>();
        params.put("request", "register_new_user");
        params.put("email", emailTxt.getText().toString());
        params.put("password", passwordTxt.getText().toString());
        params.put("nickname", nicknameTxt.getText().toString());

        CustomRequest registerReq = new CustomRequest(Request.Method.POST,
                Constants.REQUESTS_URL, params,  new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {

                    // Only this result moves on. The email is read from the field again and passed
                    // to ActivationActivity, and finish() removes this screen so Back does not
                    // return to it.
                    if (response.getString("result").equals("successful-activation-required")) {

                        Intent intent = new Intent(getApplicationContext(), ActivationActivity.class);
                        intent.putExtra("email", emailTxt.getText().toString());
                        startActivity(intent);
                        finish();
                    }else if (response.getString("result").equals("email-already-used")) {
                        showAlertDialog("Email is already registered");

                    }else {
                        // Any other result, including unknown ones, is reported as a taken
                        // nickname.
                        showAlertDialog("Nickname is already used");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());

                // Only a lost connection gets an alert; other failures are just logged.
                if (error instanceof NoConnectionError){
                    new AlertDialog.Builder(RegisterActivity.this).setMessage("No internet Access, Check your internet connection").show();
                }
            }

        });

        AppController.getInstance().addToRequestQueue(registerReq);
    }
}
