/*
 * Records a message on the New conversation tab and checks that the server paired it with a
 * partner and that the conversation screen opened.
 */
package com.milatra.android;

import static org.junit.Assert.assertEquals;

import android.app.Fragment;

import org.json.JSONObject;
import org.junit.Test;

public class NewConversationTest extends AppTestBase {

    @Test
    public void recordedMessageReachesARandomPartnerAndOpensTheConversation() throws Exception {
        TestUser me = newUser();
        // A second user exists so that a random partner can be found.
        newUser();
        logInApp(me);
        final MainActivty main = startMain();
        main.getTabHost().setCurrentTab(2);
        Fragment tab = topFragment(main);

        holdToRecord(main, tab.getView(), tab.getView().findViewById(R.id.uploadButton));

        idleUntil("the conversation screen", () -> topFragment(main) instanceof RecordsFragment);
        JSONObject updates = request(me, "get_all_updates", "conversation_ids", "-1",
                "record_ids", "-1");
        assertEquals(1, updates.getJSONArray("conversations").length());
        assertEquals(1, updates.getJSONArray("records").length());
    }
}
