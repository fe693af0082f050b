/*
 * Drives the Conversations tab of MainActivty end to end against the test server. The helpers
 * build conversations through uploads, find shown rows by nickname, and wait on the adapter count.
 * The single test walks one session through several steps: opening the conversation named in the
 * start intent, searching, reopening a conversation across tab switches, and archiving. Each step
 * depends on what the previous one left. Bob's conversation has one message and carol's has two,
 * and these same two are filtered, archived and restored, so the expected counts of 2, 1 and 0
 * only hold in this order.
 */
package com.milatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.milatra.android.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ConversationsTest extends AppTestBase {

    /** Another user starts a conversation with me and sends it `count` messages. */
    private static String startConversation(TestUser from, TestUser to, int count)
            throws Exception {
        // A conversation_id of -1 makes the server start a new conversation with the partner. Its
        // id is read back from the returned record and sent with the remaining uploads.
        String id = upload(Constants.UPLOAD_RECORD_URL + "?conversation_id=-1&duration=3&partner_id="
                + to.id() + "&access_key=" + from.accessKey)
                .getJSONObject("record").getString("conversation_id");
        // The first upload already counts as one message, so the loop starts at 1. A count of 2
        // makes one more upload, and a count of 1 makes none.
        for (int i = 1; i < count; i++) {
            upload(Constants.UPLOAD_RECORD_URL + "?conversation_id=" + id + "&duration=3&access_key="
                    + from.accessKey);
        }
        return id;
    }

    /** The shown row of the partner with this nickname, or null. */
    private static View row(ListView list, String nickname) {
        // Only rows the list has laid out as children are searched, so the looper is idled first.
        // A row scrolled out of view is not found and gives null, as does a nickname with no row.
        idleFor(100); // layout
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.partnerName);
            if (name.getText().toString().equals(nickname)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static void waitForCount(ListView list, final int count) throws Exception {
        // This checks the adapter count, which does not depend on layout, so rows may still be
        // unrendered afterwards; row() idles for that itself.
        idleUntil(count + " rows", () -> list.getAdapter().getCount() == count);
    }

    @Test
    public void syncedListFiltersOpensArchivesAndOpensTheNotifiedConversation() throws Exception {
        TestUser me = newUser();
        TestUser bob = newUser();
        TestUser carol = newUser();
        // Bob's conversation gets one message and carol's gets two, which is why carol's unseen
        // badge is later expected to read 2.
        final String bobConversation = startConversation(bob, me, 1);
        startConversation(carol, me, 2);
        logInApp(me);

        // started from bob's notification: the conversation opens once synced. The window shows
        // late, so the answer to entering comes before the bar is built; bob's state shows in
        // the bar once it is.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivty.class)
                .putExtra("conversationId", bobConversation);
        // The controller is driven step by step instead of set up, so that visibility and window
        // focus come only after the enter request has been answered.
        ActivityController<MainActivty> controller = Robolectric.buildActivity(MainActivty.class,
                intent).create().start().postCreate(null).resume();
        final MainActivty main = controller.get();
        final Fragment tab = main.getFragmentManager().findFragmentByTag("Conversations");
        idleUntil("bob's conversation", () -> topFragment(main) instanceof RecordsFragment);
        assertEquals(bobConversation, topFragment(main).getArguments().getString("conversationId"));
        idleUntil("entering it", () -> server.log().toString().contains(" entered_conversation "));
        // The sleep gives the enter answer time to arrive, and idling the main looper runs what it
        // posted. It is therefore handled before postResume and visible build the action bar.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        controller.postResume().visible().windowFocusChanged(true);
        idleUntil("bob's state in the bar", () -> main.getActionBar().getCustomView() != null
                && ((TextView) main.getActionBar().getCustomView().findViewById(R.id.txtState))
                .getText().toString().startsWith("last seen "));
        main.onBackPressed();
        idleUntil("the list again", () -> topFragment(main) == tab);

        ListView list = (ListView) tab.getView().findViewById(R.id.conversationsListView);
        waitForCount(list, 2);
        TextView unseen = (TextView) row(list, carol.nickname).findViewById(R.id.txtNumOfUnseenRecords);
        assertEquals(View.VISIBLE, unseen.getVisibility());
        assertEquals("2", unseen.getText().toString());

        // search narrows the list; a tap opens the row tapped
        EditText search = (EditText) tab.getView().findViewById(R.id.searchConversationsTxt);
        // Dropping the last two characters of bob's nickname still matches bob, and the expected
        // count of 1 requires that it does not match carol.
        search.setText(bob.nickname.substring(0, bob.nickname.length() - 2));
        waitForCount(list, 1);
        list.performItemClick(row(list, bob.nickname), 0, 0);
        idleUntil("bob's conversation", () -> topFragment(main) instanceof RecordsFragment);
        assertEquals(bob.nickname, topFragment(main).getArguments().getString("partnerName"));
        main.onBackPressed();
        idleUntil("the list again", () -> topFragment(main) == tab);
        search.setText("");
        waitForCount(list, 2);

        // bob's conversation left open under the tabs (his profile shown and closed, then
        // another tab and back): it is still shown, Back returns to the list, whose context
        // menu archives the row
        View bobsRow = row(list, bob.nickname);
        // With two rows shown, the row's real position is passed, unlike the earlier click where
        // the only row sat at 0.
        list.performItemClick(bobsRow, list.getPositionForView(bobsRow), 0);
        idleUntil("bob's conversation", () -> topFragment(main) instanceof RecordsFragment);
        assertEquals(bob.nickname, topFragment(main).getArguments().getString("partnerName"));
        main.getActionBar().getCustomView().performClick();
        idleUntil("bob's profile", () -> topFragment(main) instanceof PartnerProfileFragment);
        main.onBackPressed();
        idleUntil("bob's conversation", () -> topFragment(main) instanceof RecordsFragment);
        // Switching to tab 0 and back leaves bob's conversation pushed over the list on tab 1.
        // That is why the list fragment is hidden here and Back, rather than a tap, brings it
        // back.
        main.getTabHost().setCurrentTab(0);
        main.getTabHost().setCurrentTab(1);
        assertTrue(tab.isHidden());
        main.onBackPressed();
        idleUntil("the list again", () -> tab.isVisible());
        // The list view is fetched again once the tab shows, rather than reusing the earlier
        // reference.
        list = (ListView) tab.getView().findViewById(R.id.conversationsListView);
        waitForCount(list, 2);
        idleFor(100);
        // The second laid-out row is archived whichever partner it belongs to, since list order is
        // never asserted. Its nickname is kept so the row can be looked for later.
        String second = ((TextView) list.getChildAt(1).findViewById(R.id.partnerName)).getText()
                .toString();
        pickFromContextMenu(list.getChildAt(1), "Archive");
        waitForCount(list, 1);
        assertNull(row(list, second));
        // The show-archived menu item switches the list between archived and unarchived
        // conversations. Archived shows the one row, unarchiving it empties that view, and
        // switching back shows both rows.
        shadowOf(main).clickMenuItem(R.id.action_showArchived);
        waitForCount(list, 1);
        pickFromContextMenu(row(list, second), "Unarchive");
        waitForCount(list, 0);
        shadowOf(main).clickMenuItem(R.id.action_showArchived);
        waitForCount(list, 2);

        // Archive all and unarchive all are each checked from both views, expecting every row on
        // one side and none on the other.
        shadowOf(main).clickMenuItem(R.id.action_archiveAll);
        waitForCount(list, 0);
        shadowOf(main).clickMenuItem(R.id.action_showArchived);
        waitForCount(list, 2);
        shadowOf(main).clickMenuItem(R.id.action_unarchiveAll);
        waitForCount(list, 0);
        shadowOf(main).clickMenuItem(R.id.action_showArchived);
        waitForCount(list, 2);
    }
}
