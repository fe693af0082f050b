/*
 * Robolectric tests of the entry screens: the splash screen hands a GCM registration id to login,
 * or goes straight to the main screen when a login is already saved. Email login against the test
 * server gives a failure dialog, the activation screen, or the main screen with the session
 * written to preferences. The Facebook path takes its token from a system property. The helpers
 * from AppTestBase create server users, click buttons, read the next started screen, and idle the
 * main looper until a condition holds.
 */
package com.milatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.milatra.android.utils.Constants;
import com.milatra.android.utils.Globals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartAndLoginTest extends AppTestBase {

    /**
     * The app's "Milatra" preferences (mode 0, private), where the session lives; the tests seed
     * them and read them back.
     */
    private static SharedPreferences saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Milatra", 0);
    }

    /**
     * Explicit intent to one screen, so a test can build that activity with extras of its own.
     */
    private static Intent start(Class<? extends Activity> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    @Test
    public void launcherOpensLoginWithRegidOrMainWithTheSavedLogin() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextScreen(splash);
        assertEquals(LoginActivty.class.getName(), next.getComponent().getClassName());
        // Registering again must return the same id the splash passed on as the "regid" extra,
        // which it then compares.
        String regid = GoogleCloudMessaging.getInstance(splash).register("000000000000");
        assertNotNull(regid);
        assertEquals(regid, next.getStringExtra("regid"));
        assertTrue(splash.isFinishing());

        // commit() writes synchronously, so the next splash finds a saved session and takes the
        // logged-in branch.
        saved().edit().putString("userAccessKey", "key1").putString("userId", "5")
                .putString("userNickName", "amy").commit();
        splash = Robolectric.buildActivity(SplashActivity.class,
                start(SplashActivity.class).putExtra("conversationId", "7")).setup().get();
        next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivty.class.getName(), next.getComponent().getClassName());
        assertEquals("7", next.getStringExtra("conversationId"));
        // The splash also loads the saved session into Globals, not only into the intent.
        assertEquals("key1", Globals.ACCESS_KEY_VALUE);
        assertEquals("5", Globals.LOGGED_USER.getId());
        assertEquals("amy", Globals.LOGGED_USER.getNickname());
    }

    @Test
    public void emailLoginFailsOpensActivationOrLogsIn() throws Exception {
        TestUser me = newUser();
        // Registered through a direct request and never activated, so logging in with it must lead
        // to the activation screen.
        String pending = unique("p") + "@example.com";
        post(Constants.REQUESTS_URL, "request", "register_new_user", "email", pending,
                "password", "secret12", "nickname", unique("p"));
        LoginActivty login = Robolectric.buildActivity(LoginActivty.class,
                start(LoginActivty.class).putExtra("regid", "reg1")).setup().get();

        login.emailTxt.setText(me.email);
        login.passwordTxt.setText("wrong12");
        click(login, "Log in");
        // The login request answers asynchronously, so the test idles until the dialog shows this
        // exact message.
        idleUntil("the failure dialog", () -> ("You have entered wrong credentials, please try "
                + "again").equals(dialogMessage()));
        assertEquals("Login failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        login.emailTxt.setText(pending);
        login.passwordTxt.setText("secret12");
        click(login, "Log in");
        Intent next = nextScreen(login);
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(pending, next.getStringExtra("email"));

        login.emailTxt.setText(me.email);
        login.passwordTxt.setText(me.password);
        click(login, "Log in");
        assertEquals(MainActivty.class.getName(), nextScreen(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals(me.accessKey, Globals.ACCESS_KEY_VALUE);
        assertEquals(me.accessKey, saved().getString("userAccessKey", null));
        assertEquals(me.id(), saved().getString("userId", null));
        assertEquals(me.email, saved().getString("userEmail", null));
        assertEquals(me.nickname, saved().getString("userNickName", null));
    }

    @Test
    public void facebookTokenLogsIn() throws Exception {
        String token = unique("t");
        LoginActivty login = Robolectric.buildActivity(LoginActivty.class).setup().get();
        // Set only around the click and cleared in finally, so the token cannot leak into later
        // tests.
        System.setProperty("milatra.facebook.token", token);
        try {
            login.findViewById(R.id.authButton).performClick();
        } finally {
            System.clearProperty("milatra.facebook.token");
        }
        assertEquals(MainActivty.class.getName(), nextScreen(login).getComponent().getClassName());
        assertEquals(token, saved().getString("userFacebookId", null));
        // The nickname is derived from the token: a token abc would give fb_abc.
        assertEquals("fb_" + token, saved().getString("userNickName", null));
        assertEquals(Globals.ACCESS_KEY_VALUE, saved().getString("userAccessKey", null));
    }
}
