/*
 * Tests the local rules under the screens without a server round trip. It covers conversation and
 * record queries on the MySQLiteHelper instance filled with a fixed set of rows, the date and
 * duration texts from DateDisplayer and TimeUtil, and how Tone, Conversation and Record read flags
 * from JSON. Small builders turn key-value pairs into JSON objects, and filledDb also sets the
 * logged user, whose own records the unseen counts leave out.
 */
package com.milatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milatra.android.DB.MySQLiteHelper;
import com.milatra.android.model.Conversation;
import com.milatra.android.model.Record;
import com.milatra.android.model.Tone;
import com.milatra.android.model.User;
import com.milatra.android.utils.DateDisplayer;
import com.milatra.android.utils.Globals;
import com.milatra.android.utils.TimeUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

/** The rules the screens rest on: local database queries, date and duration texts, flag parsing. */
public class RulesTest extends AppTestBase {

    private static JSONObject json(Object... keyValues) throws Exception {
        JSONObject o = new JSONObject();
        // Keys and values alternate; a key that is not a String fails the cast.
        for (int i = 0; i < keyValues.length; i += 2) {
            o.put((String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    private static Conversation conversation(String id, String partnerId, String blocked)
            throws Exception {
        // Only the id, the partner id and the blocked flag vary; the nickname is "n" followed by
        // the partner id.
        return new Conversation(json("id", id, "last_message_date", "", "date", "2024-01-01",
                "records_count", "0", "unseen_records_count", "0", "is_blocked", blocked,
                "partner", json("id", partnerId, "email", "", "nickname", "n" + partnerId,
                        "first_name", "", "last_name", "", "profile_picture_path", "",
                        "country", "", "facebook_id", "", "birthday_date", "",
                        "followers_count", "0", "is_followed_by_me", "0")));
    }

    private static Record record(String id, String conversationId, String userId, String date,
                                 String highlighted, String seen) throws Exception {
        // file_name is "record_" plus the id plus ".m4a", which getRecordPath later returns;
        // duration is the number 3.
        return new Record(json("id", id, "conversation_id", conversationId, "user_id", userId,
                "path", "records/" + id, "file_name", "record_" + id + ".m4a", "duration", 3,
                "date", date, "is_highlighted", highlighted, "seen", seen, "heard", "0"));
    }

    /** I am user 1: conversation 10 with user 2, 11 with user 3, 12 with user 4 (blocked). */
    private static MySQLiteHelper filledDb() throws Exception {
        User me = new User();
        me.setId("1");
        Globals.LOGGED_USER = me;
        // The test holding db from an earlier getInstance call still sees these rows, so both
        // calls reach the same data.
        MySQLiteHelper db = MySQLiteHelper.getInstance(RuntimeEnvironment.getApplication());
        db.insertConversation(conversation("10", "2", "0"));
        db.insertConversation(conversation("11", "3", "0"));
        db.insertConversation(conversation("12", "4", "1"));
        // Conversation 10 holds partner record 100, unseen, and my own record 101; conversation 11
        // holds 102, unseen, and 103, seen, on a later day than 10's records.
        db.insertRecord(record("100", "10", "2", "2024-01-01 10:00:00", "0", "0"));
        db.insertRecord(record("101", "10", "1", "2024-01-01 11:00:00", "1", "0"));
        db.insertRecord(record("102", "11", "3", "2024-02-01 09:00:00", "0", "0"));
        db.insertRecord(record("103", "11", "3", "2024-02-01 08:00:00", "1", "1"));
        return db;
    }

    // ids of the list, then "|" and each one's unseen count
    private static String shown(ArrayList<Conversation> list) {
        // Ids and counts are joined with spaces and then "|", giving for example "11 10|1 1"; an
        // empty list gives "|".
        String ids = "", unseen = "";
        for (Conversation c : list) {
            ids += c.getId() + " ";
            unseen += c.getNumOfUnseenRecords() + " ";
        }
        return ids.trim() + "|" + unseen.trim();
    }

    @Test
    public void conversationListsFollowArchivingBlockingSeenAndLastMessage() throws Exception {
        MySQLiteHelper db = filledDb();
        ArrayList<Conversation> list = new ArrayList<Conversation>();
        // newest last message first; blocked hidden; my own and seen records are not unseen
        assertEquals("11 10|1 1", shown(db.getConversations(list)));
        // The total counts both of 10's records, mine included, as the string "2".
        assertEquals("2", list.get(1).getNumOfTotalRecords());
        assertEquals("|", shown(db.getArchivedConversations(list)));

        // Marking partner 2's records in conversation 10 as seen takes 10's unseen count to 0.
        db.updateConversationSeen("2", "10");
        assertEquals("11 10|1 0", shown(db.getConversations(list)));

        // Archiving moves a conversation between the two lists; archiveAll empties the main list
        // and unarchiveAll empties the archive.
        db.archiveConversation("10");
        assertTrue(db.isArchived("10"));
        assertEquals("11|1", shown(db.getConversations(list)));
        assertEquals("10|0", shown(db.getArchivedConversations(list)));
        db.archiveAllConversations();
        assertEquals("|", shown(db.getConversations(list)));
        assertEquals("11 10|1 0", shown(db.getArchivedConversations(list)));
        db.unarchiveConversation("11");
        assertEquals("11|1", shown(db.getConversations(list)));
        db.unarchiveAllConversations();
        assertFalse(db.isArchived("10"));
        assertEquals("|", shown(db.getArchivedConversations(list)));

        // unblocked without records it comes last; blocked it leaves both lists
        db.unblockConversation("12");
        db.blockConversation("10");
        assertEquals("11 12|1 0", shown(db.getConversations(list)));
        assertEquals("|", shown(db.getArchivedConversations(list)));
    }

    @Test
    public void knownIdsAndRecordQueries() throws Exception {
        MySQLiteHelper db = MySQLiteHelper.getInstance(RuntimeEnvironment.getApplication());
        // Before filling, both id lists read "-1".
        assertEquals("-1", db.getFormattedRecordIds());
        assertEquals("-1", db.getFormattedConversationIds());

        filledDb();
        // The ids come joined by commas in no fixed order, so they are compared as sets.
        assertEquals(new HashSet<String>(Arrays.asList("10", "11", "12")),
                new HashSet<String>(Arrays.asList(db.getFormattedConversationIds().split(","))));
        assertEquals(new HashSet<String>(Arrays.asList("100", "101", "102", "103")),
                new HashSet<String>(Arrays.asList(db.getFormattedRecordIds().split(","))));

        ArrayList<Record> records = new ArrayList<Record>();
        // getRecords fills the passed list and returns it, here with the 2 records of conversation
        // 11.
        assertEquals(2, db.getRecords("11", records).size());
        assertEquals("11", records.get(0).getConversationId());
        // Only 103 is highlighted in 11, and it is also seen; conversation 12 has no records, so
        // the result is 0.
        assertEquals(1, db.getHighlightedRecords("11", records).size());
        Record highlighted = records.get(0);
        assertEquals("103", highlighted.getId());
        assertTrue(highlighted.getIsHighlighted() && highlighted.getSeen());
        // getRecordPath gives the file_name, not the path field.
        assertEquals("record_103.m4a", highlighted.getRecordPath());
        assertEquals(0, db.getHighlightedRecords("12", records).size());
    }

    @Test
    public void datesAndDurationsAsShown() {
        // Today and yesterday come from the device clock, so the relative texts hold on any run;
        // the older date lies in a fixed past year.
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Calendar day = Calendar.getInstance();
        String today = server.format(day.getTime()) + " 14:05:00";
        day.add(Calendar.DAY_OF_YEAR, -1);
        String yesterday = server.format(day.getTime()) + " 09:30:00";
        String older = "2020-12-12 14:05:00";

        // Recent dates get a relative word plus hours and minutes and older ones a day and short
        // month; the conversation format shows only the time for today and day/month/year
        // otherwise, and the record format always shows the time.
        assertEquals("today at 14:05", DateDisplayer.getUserDateFormat(today));
        assertEquals("yesterday at 09:30", DateDisplayer.getUserDateFormat(yesterday));
        assertEquals("12 Dec at 14:05", DateDisplayer.getUserDateFormat(older));
        assertEquals("14:05", DateDisplayer.getConversationDateFormat(today));
        assertEquals("12/12/2020", DateDisplayer.getConversationDateFormat(older));
        assertEquals("14:05", DateDisplayer.getRecordDateFormat(older));
        // Text that does not parse in the server form, including the empty string and a date
        // written with slashes, comes back unchanged from all three formats.
        for (String unparsable : new String[]{"", "soon", "12/12/2020"}) {
            assertEquals(unparsable, DateDisplayer.getUserDateFormat(unparsable));
            assertEquals(unparsable, DateDisplayer.getConversationDateFormat(unparsable));
            assertEquals(unparsable, DateDisplayer.getRecordDateFormat(unparsable));
        }

        // Seconds become m:ss with unpadded minutes and padded seconds, so 65 gives 1:05 and 600
        // gives 10:00.
        assertEquals("0:00", TimeUtil.getDurationString(0));
        assertEquals("0:05", TimeUtil.getDurationString(5));
        assertEquals("1:05", TimeUtil.getDurationString(65));
        assertEquals("10:00", TimeUtil.getDurationString(600));
    }

    @Test
    public void onlyTheStringOneIsTrueInServerFlags() throws Exception {
        // duration arrives as the string "7" and is parsed to the number 7.
        JSONObject tone = json("id", "5", "parent_id", "-1", "duration", "7", "path", "tone_5.m4a",
                "user_profile_picture_path", "", "user_id", "2", "label", "",
                "responds_count", "0", "likes_count", "1", "plays_count", "2",
                "user_nickname", "bob", "hashtags", new JSONArray().put("fun"),
                "date", "2024-01-01 10:00:00", "user_liked", "1", "user_heard", "true");
        Tone parsed = new Tone(tone);
        assertEquals(7, parsed.duration);
        assertTrue(parsed.userLiked);
        // "true" is not "1", so user_heard reads false; only the exact string "1" sets a flag.
        assertFalse(parsed.userHeard);
        tone.put("user_liked", "0");
        tone.put("user_heard", "1");
        parsed = new Tone(tone);
        assertFalse(parsed.userLiked);
        assertTrue(parsed.userHeard);

        assertTrue(conversation("10", "2", "1").getIsBlocked());
        // The same rule holds for is_blocked, where "true" gives false.
        assertFalse(conversation("10", "2", "true").getIsBlocked());
        assertFalse(conversation("10", "2", "0").getIsBlocked());

        // seen as "yes" gives false, highlighted as "1" gives true, heard as "0" gives false, and
        // duration, a JSON number here, reads 3.
        Record r = record("100", "10", "2", "2024-01-01 10:00:00", "1", "yes");
        assertTrue(r.getIsHighlighted());
        assertFalse(r.getSeen());
        assertFalse(r.getHeard());
        assertEquals(3, r.getDuration());
    }
}
