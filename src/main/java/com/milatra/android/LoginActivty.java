/*
 * Signs a user in either with email and password or with a Facebook access token, then stores the
 * returned session and opens the main screen. Both paths meet in createVolleyLoginRequest. It
 * posts the credentials, plus the push registration id from the launching intent, to the login
 * endpoint while a progress dialog is shown. A successful reply sets the global access key and
 * logged user, saves them to shared preferences and replaces this activity with MainActivty; other
 * results open the activation screen or an error dialog. The Facebook UiLifecycleHelper must
 * receive the activity's lifecycle and result callbacks for statusCallback to fire.
 */
package com.milatra.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.milatra.android.app.AppController;
import com.milatra.android.model.User;
import com.milatra.android.utils.Constants;
import com.milatra.android.utils.CustomRequest;
import com.milatra.android.utils.Globals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivty extends Activity {

	private static final String TAG = LoginActivty.class.getSimpleName();

	EditText emailTxt, passwordTxt;

	/**
	 * Push registration id from the "regid" extra, sent as deviceToken on every login; null when
	 * the extra is absent.
	 */
	String regid;

	/**
	 * Created for each login request and cleared by hidePDialog, so a non-null value means a
	 * dialog is on screen.
	 */
	private ProgressDialog pDialog;

	/**
	 * Needs onCreate, onResume, onSaveInstanceState and onActivityResult, all forwarded in this
	 * class, before statusCallback can see the Facebook login result.
	 */
	private UiLifecycleHelper uiHelper;

	private IntentFilter filter;
	private BroadcastReceiver killReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init facebook helper
		uiHelper = new UiLifecycleHelper(this, statusCallback);
		uiHelper.onCreate(savedInstanceState);

		// init UI
		setContentView(R.layout.activity_login);

		// init reg id
		Intent intent = getIntent();
		regid = intent.getStringExtra("regid");

		emailTxt = (EditText) findViewById(R.id.emailTxt);
		passwordTxt = (EditText) findViewById(R.id.passwordTxt);

		// Checks if we return from activation screen with the email of the new
		// registered user.
		String email = intent.getStringExtra("email");
		if (email != null)
			emailTxt.setText(email);

		// init facebook login button
		LoginButton authButton = (LoginButton) findViewById(R.id.authButton);
		// Asks only for the email and public profile read permissions; the server receives just
		// the resulting access token.
		authButton.setReadPermissions(Arrays.asList("email", "public_profile"));

		// register finish() receiver
		filter = new IntentFilter("KILL_ME");

		// Finishes this screen when MainActivty broadcasts KILL_ME while leaving its last tab. The
		// receiver unregisters itself after the first broadcast, or at onDestroy if none came.
		registerReceiver(killReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				finish();

				unregisterReceiver(this);
				killReceiver = null;

			}

		}, filter);
	}

	/**
	 * Empty until a Facebook session opens; statusCallback sets it just before the Facebook login
	 * request.
	 */
	String accessToken = "";
	/**
	 * When the session opens, copies its token, then closes the session and clears its stored
	 * token; the copy in accessToken is what the server login uses.
	 */
	private Session.StatusCallback statusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (state.isOpened()) {

				accessToken = session.getAccessToken();

				// Closes the local session
				session.closeAndClearTokenInformation();

				// The token was read above before closing, because closeAndClearTokenInformation
				// discards it from the session.
				createVolleyLoginRequest(true);

				Log.d("MainActivity", "Facebook session opened.");
			} else if (state.isClosed()) {
				Log.d("MainActivity", "Facebook session closed.");
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		uiHelper.onSaveInstanceState(savedState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onPause();
		hidePDialog();
		// Null once the receiver has unregistered itself after KILL_ME; unregistering an already
		// removed receiver throws IllegalArgumentException.
		if (killReceiver != null)
			unregisterReceiver(killReceiver);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	private void hidePDialog() {
		if (pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
	}

	/**
	 * The flag picks the credentials: the Facebook token alone, or the two field texts exactly as
	 * typed, with no local checks. deviceToken and the fixed device_type value are sent in both
	 * cases.
	 */
	private void createVolleyLoginRequest(boolean isFacebookLogin) {

		// A new dialog for each call; both callbacks dismiss it through hidePDialog.
		pDialog = new ProgressDialog(LoginActivty.this);
		pDialog.setMessage("Loading...");
		pDialog.show();

		Map<String, String> params = new HashMap<String, String>();

		if (isFacebookLogin) {
			params.put("accessToken", accessToken);
		} else {
			params.put("email", emailTxt.getText().toString());
			params.put("password", passwordTxt.getText().toString());
		}
		params.put("deviceToken", regid);
		params.put("device_type", "2");

		CustomRequest loginReq = new CustomRequest(Request.Method.POST,
				Constants.LOGIN_URL, params,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						hidePDialog();

						try {
							if (response.getString("result").equals("successful")) {

								// save global access-key
								Globals.ACCESS_KEY_VALUE = response.getString("access_key");

								// save logged user
								JSONObject userObject = response.getJSONObject("user");
								Globals.LOGGED_USER = new User(userObject);

								// Saved before startMainActivity finishes this screen.
								saveLoginData();

								startMainActivity();

							} else {

								// Forwards the typed email so the activation screen receives the
								// address.
								if (response.getString("result").equals(
										"activation-required")) {

									// start the activation activity to finish
									// the registration with
									// the received activation key.
									Intent intent = new Intent(LoginActivty.this,
											ActivationActivity.class);

									intent.putExtra("email", emailTxt.getText()
											.toString());
									startActivity(intent);

								} else if (response.getString("result").equals(
										"email-already-used")) {

									new AlertDialog.Builder(LoginActivty.this)
											.setTitle("Login failed")
											.setMessage("This email is already registered in our systems")
											.show();

								} else if (response.getString("result").equals(
										"invalid-information")) {

									new AlertDialog.Builder(LoginActivty.this)
											.setTitle("Login failed")
											.setMessage("You have entered wrong credentials, please try again")
											.show();

								} else {

									new AlertDialog.Builder(LoginActivty.this)
											.setTitle("Login failed")
											.setMessage("Unknown Error").show();

								}
							}

						} catch (JSONException e) {
							// A malformed reply only prints the trace; the progress dialog is
							// already dismissed.
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						VolleyLog.d(TAG, "Error: " + error.getMessage());

						hidePDialog();

						// Only a missing connection is reported to the user; timeouts and server
						// errors just dismiss the dialog.
						if (error instanceof NoConnectionError) {
							new AlertDialog.Builder(LoginActivty.this).setMessage(
									"No internet Access, Check your internet connection").show();
						}
					}
				});

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(loginReq);

	}

	/**
	 * Finishes this screen after starting the main one, so Back from the main screen does not
	 * return to login.
	 */
	private void startMainActivity() {

		Intent myIntent = new Intent(getApplicationContext(), MainActivty.class);
		startActivity(myIntent);
		finish();

	}

	/**
	 * Written to the "Milatra" preferences. "userProfilePath" is also rewritten by MainActivty
	 * after a picture upload, so the key names must match. apply() writes asynchronously.
	 */
	public void saveLoginData() {

		SharedPreferences sharedPrefrences = this.getSharedPreferences("Milatra",
				MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPrefrences.edit();

		// Every value is read from Globals.LOGGED_USER, which must already be set, as the success
		// branch does just before calling this.
		editor.putString("userId", Globals.LOGGED_USER.getId());
		editor.putString("userEmail", Globals.LOGGED_USER.getEmail());
		editor.putString("userNickName", Globals.LOGGED_USER.getNickname());
		editor.putString("userFirstName", Globals.LOGGED_USER.getFirstName());
		editor.putString("userLastName", Globals.LOGGED_USER.getLastName());
		editor.putString("userProfilePath", Globals.LOGGED_USER
				.getProfilePicturePath());
		editor.putString("userCountry", Globals.LOGGED_USER.getCountry());
		editor.putString("userFacebookId", Globals.LOGGED_USER.getFacebookId());
		editor.putString("userBirthdayDate", Globals.LOGGED_USER
				.getBirthdayDate());

		editor.putString("userAccessKey", Globals.ACCESS_KEY_VALUE);

		editor.apply();

	}

	/*
	 * button Listeners
	 */

	public void LoginAction(View v) {

		// Public with a single View parameter, the signature a layout onClick handler needs.
		createVolleyLoginRequest(false);

	}

	public void SignupAction(View v) {

		// Finishing here leaves the registration screen in place of login rather than on top of
		// it.
		Intent intent = new Intent(this, RegisterActivity.class);
		startActivity(intent);

		// end this activity
		finish();
	}

}
