/*
 * Drives two account screens under Robolectric against the stub server. Each test makes fresh
 * users, logs one into the app directly, starts the screen, and checks the UI and, through the
 * server's own requests, the stored state. Failures are switched on per request name with
 * server.setFailing and switched off again before the next step, so later clicks reach the real
 * handler.
 */
package com.milatra.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.milatra.android.utils.Constants;
import com.milatra.android.utils.Globals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class AccountScreensTest extends AppTestBase {

    private static void waitForMessage(final String message) throws Exception {
        // Polls until the alert on screen shows exactly this message; a dismissed or missing
        // dialog counts as no message.
        idleUntil(message, () -> message.equals(dialogMessage()));
    }

    @Test
    public void changeNicknameRefusesATakenNameAndTakesANewOne() throws Exception {
        TestUser me = newUser();
        TestUser other = newUser();
        logInApp(me);
        ChangeNicknameActivity screen = Robolectric.buildActivity(ChangeNicknameActivity.class)
                .setup().get();
        assertEquals(me.nickname, screen.currentNickname.getText().toString());

        // a failed request takes its spinner away
        server.setFailing("update_nickname", true);
        click(screen, "Change nickname");
        // Taken right after the click, while the spinner that the failing request opened is the
        // latest dialog.
        final Dialog spinner = ShadowDialog.getLatestDialog();
        idleUntil("the spinner gone", () -> !spinner.isShowing());
        server.setFailing("update_nickname", false);

        // Uses another user's nickname, so the server answers that it is taken.
        screen.newNicknameEditText.setText(other.nickname);
        click(screen, "Change nickname");
        waitForMessage("This nickname is already used, please pick another one");

        String nickname = unique("n");
        screen.newNicknameEditText.setText(nickname);
        click(screen, "Change nickname");
        waitForMessage("Your new nickname is " + nickname);
        assertEquals("Congratulations",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(nickname, Globals.LOGGED_USER.getNickname());
        // The new name must land in three places: the in-memory user, the "Milatra" shared
        // preferences and the server's profile.
        assertEquals(nickname, screen.getSharedPreferences("Milatra", Context.MODE_PRIVATE)
                .getString("userNickName", null));
        assertEquals(nickname, request(me, "full_profile", "profile_user_id", me.id())
                .getJSONObject("user_result").getJSONObject("user").getString("nickname"));
    }

    @Test
    public void blockedUsersListsMyBlockedConversationsAndUnblocks() throws Exception {
        TestUser me = newUser();
        TestUser partner = newUser();
        // The conversation with the partner comes from uploading a record as me; the answer
        // carries the conversation id that is then blocked.
        String conversation = upload(Constants.UPLOAD_RECORD_URL + "?conversation_id=-1&duration=2"
                + "&partner_id=" + partner.id() + "&access_key=" + me.accessKey)
                .getJSONObject("record").getString("conversation_id");
        request(me, "block_conversation", "conversation_id", conversation);
        logInApp(me);
        BlockListActivity screen = Robolectric.buildActivity(BlockListActivity.class).setup().get();
        final ListView list = screen.blockListView;
        idleUntil("the blocked row", () -> list.getChildCount() == 1);
        assertEquals(partner.nickname,
                ((TextView) list.getChildAt(0).findViewById(R.id.partnerName)).getText().toString());

        // the unblock fails: the row comes back, still blocked
        server.setFailing("unblock_conversation", true);
        list.getChildAt(0).findViewById(R.id.unblockBtn).performClick();
        // The row goes away as soon as it is clicked, before the server answers; the failed answer
        // then puts it back.
        assertEquals(0, list.getAdapter().getCount());
        idleUntil("the row back", () -> list.getAdapter().getCount() == 1
                && list.getChildCount() == 1);
        server.setFailing("unblock_conversation", false);

        list.getChildAt(0).findViewById(R.id.unblockBtn).performClick();
        idleUntil("the row removed", () -> list.getChildCount() == 0);
        // The server is polled as well, because the row leaving the list does not show that the
        // unblock reached the server.
        idleUntil("unblocked on the server", () -> request(me, "blocked_conversations")
                .getJSONArray("blocked_conversations").length() == 0);
    }
}
