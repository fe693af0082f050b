/*
 * Tests the registration and activation screens against the stub server. Registration refuses four
 * kinds of bad input with the matching dialog and without a request; a valid form opens activation
 * with the email, finishes the screen and sends exactly one register request, and a second account
 * with the same email is refused by the server. Activation resends the link, the logged link is
 * opened, and the activated button leads to login with the email filled in, where logging in opens
 * the main screen.
 */
package com.milatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.milatra.android.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;

public class RegisterActivationTest extends AppTestBase {

    /**
     * Counts server log lines containing the text; the tests compare counts against a baseline
     * taken beforehand rather than using absolute numbers.
     */
    private int logLines(String text) {
        int count = 0;
        for (String line : server.log()) {
            count += line.contains(text) ? 1 : 0;
        }
        return count;
    }

    /**
     * Fields are email, password, confirmation and nickname in that order; a fifth element, such
     * as the expected message in the refused table, is ignored.
     */
    private static RegisterActivity typed(RegisterActivity register, String... fields) {
        register.emailTxt.setText(fields[0]);
        register.passwordTxt.setText(fields[1]);
        register.confirmPasswordTxt.setText(fields[2]);
        register.nicknameTxt.setText(fields[3]);
        click(register, "Register");
        return register;
    }

    @Test
    public void registerRefusesBadInputThenOpensActivation() throws Exception {
        String email = unique("r") + "@example.com";
        String nickname = unique("r");
        // Each row breaks one rule of an otherwise valid form: an email without a domain suffix, a
        // mismatched confirmation, a 5-character password against a minimum of 6, and a
        // 2-character nickname against a minimum of 3; the fifth column is the expected dialog.
        String[][] refused = {
                {"r@example", "secret12", "secret12", nickname, "You have entered an invalid email"},
                {email, "secret12", "secret13", nickname, "Passwords do not match"},
                {email, "12345", "12345", nickname,
                        "Password's characters length should be minimum 6 and maximum 24"},
                {email, "secret12", "secret12", "ab",
                        "Nickname's characters length should be minimum 3 and maximum 14"}};
        int requests = logLines("register_new_user");
        // One activity serves all the refusals, so refused input must leave it open for the next
        // attempt.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        for (String[] input : refused) {
            typed(register, input);
            assertEquals(input[4], dialogMessage());
        }

        typed(register, email, "secret12", "secret12", nickname);
        Intent next = nextScreen(register);
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(email, next.getStringExtra("email"));
        assertTrue(register.isFinishing());
        // A count of requests + 1 proves that the four refusals were caught locally and only the
        // valid form reached the server.
        assertEquals(requests + 1, logLines("register_new_user"));

        // A fresh screen with the same email and a new nickname is refused by the server, so its
        // dialog arrives asynchronously and must be waited for.
        typed(Robolectric.buildActivity(RegisterActivity.class).setup().get(),
                email, "secret12", "secret12", unique("r"));
        idleUntil("the email dialog", () -> "Email is already registered".equals(dialogMessage()));
    }

    @Test
    public void activationResendsTheLinkAndActivatedOpensLogin() throws Exception {
        String email = unique("a") + "@example.com";
        // Registers straight through a post, which logs the first activation link.
        post(Constants.REQUESTS_URL, "request", "register_new_user", "email", email,
                "password", "secret12", "nickname", unique("a"));
        ActivationActivity activation = Robolectric.buildActivity(ActivationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivationActivity.class)
                        .putExtra("email", email)).setup().get();

        click(activation, "Resend activation email");
        idleUntil("the resend message", () -> ("Check your email for the activation key (Be sure "
                + "to check the spam folder!)").equals(dialogMessage()));
        // Two link lines are expected: one from registration and one from the resend.
        assertEquals(2, logLines("Activation link for " + email + ":"));
        // Opening the logged link activates the account before the button is pressed; only the
        // request matters, so the stream is closed at once.
        new URL(activationLink(email)).openStream().close();

        click(activation, "I activated my account");
        Intent next = nextScreen(activation);
        assertEquals(LoginActivty.class.getName(), next.getComponent().getClassName());
        LoginActivty login = Robolectric.buildActivity(LoginActivty.class, next).setup().get();
        assertEquals(email, login.emailTxt.getText().toString());
        login.passwordTxt.setText("secret12");
        click(login, "Log in");
        assertEquals(MainActivty.class.getName(), nextScreen(login).getComponent().getClassName());
    }
}
