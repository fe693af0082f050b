/*
 * Keeps a local SQLite store of users, conversations and records, and maps rows to and from the
 * User, Conversation and Record models. Callers normally share the single helper cached by
 * getInstance. Conversations point at a partner row in users through partner_id, and records point
 * at a conversation through conversation_id, so a user row must exist for a conversation to show
 * up in the joined listings. Each write method opens the writable database, applies its change and
 * closes it. The list readers clear a list supplied by the caller and refill it. The conversation
 * listings also compute the latest record date and the record counts for each conversation.
 */
package com.milatra.android.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milatra.android.model.Conversation;
import com.milatra.android.model.Record;
import com.milatra.android.model.User;
import com.milatra.android.utils.Globals;

import java.util.ArrayList;

public class MySQLiteHelper extends SQLiteOpenHelper {

    /**
     * Any change to this number runs onUpgrade on existing installs, and that method drops every
     * table, so all stored rows are lost.
     */
    private final static int DATABASE_VERSION = 12;

    public static final String TABLE_USERS = "users";
    public static final String COLUMN_USERS_ID = "_id";
    public static final String COLUMN_USERS_NICKNAME = "nickname";
    public static final String COLUMN_USERS_PROFILE_PICTURE_PATH =
            "profile_picture_path";

    public static final String TABLE_CONVERSATIONS = "conversations";
    public static final String COLUMN_CONVERSATIONS_ID = "_id";
    public static final String COLUMN_CONVERSATIONS_PARTNER = "partner_id";
    public static final String COLUMN_CONVERSATIONS_INITIAL_DATE = "date";
    public static final String COLUMN_CONVERSATIONS_IS_BLOCKED = "is_blocked";
    public static final String COLUMN_CONVERSATIONS_IS_ARCHIVED = "is_archived";

    public static final String TABLE_RECORDS = "records";
    public static final String COLUMN_RECORDS_ID = "_id";
    public static final String COLUMN_RECORDS_PATH = "path";
    public static final String COLUMN_RECORDS_SERVER_PATH = "server_path";
    public static final String COLUMN_RECORDS_USER_ID = "user_id";
    public static final String COLUMN_RECORDS_HIGHLIGHTED = "is_highlighted";
    public static final String COLUMN_RECORDS_SEEN = "seen";
    public static final String COLUMN_RECORDS_HEARD = "heard";
    public static final String COLUMN_RECORDS_CONVERSATION_ID = "conversation_id";
    public static final String COLUMN_RECORDS_DURATION = "duration";
    public static final String COLUMN_RECORDS_DATE = "date";

    private static final String DATABASE_NAME = "milatra.db";

    /**
     * Created lazily on the first getInstance call and reused for every later call.
     */
    private static MySQLiteHelper mInstance = null;

    private static final String USERS_TABLE_CREATE =
            "create table " + TABLE_USERS + " (" +
                    COLUMN_USERS_ID + " integer primary key, "  +
                    COLUMN_USERS_NICKNAME + " text not null, " +
                    COLUMN_USERS_PROFILE_PICTURE_PATH + " text not null);";
    /**
     * The blocked and archived flags are declared as text, so SQLite stores the integers 1 and 0
     * written by the update methods as the strings '1' and '0'. That is why the listing queries
     * compare them with quoted literals.
     */
    private static final String CONVERSATIONS_TABLE_CREATE =
            "create table " + TABLE_CONVERSATIONS + " (" +
                    COLUMN_CONVERSATIONS_ID + " integer primary key, "  +
                    COLUMN_CONVERSATIONS_PARTNER + " integer not null, " +
                    COLUMN_CONVERSATIONS_INITIAL_DATE + " integer not null, " +
                    COLUMN_CONVERSATIONS_IS_BLOCKED + " text not null, " +
                    COLUMN_CONVERSATIONS_IS_ARCHIVED + " text not null);";
    /**
     * Only the two path columns may be null. Every other column has to be supplied on insert, or
     * that insert fails.
     */
    private static final String RECORDS_TABLE_CREATE =
            "create table " + TABLE_RECORDS + " (" +
                    COLUMN_RECORDS_ID + " integer primary key, "  +
                    COLUMN_RECORDS_PATH + " text, " +
                    COLUMN_RECORDS_SERVER_PATH + " text, " +
                    COLUMN_RECORDS_USER_ID + " integer not null, " +
                    COLUMN_RECORDS_HIGHLIGHTED + " integer not null, " +
                    COLUMN_RECORDS_SEEN + " integer not null, " +
                    COLUMN_RECORDS_HEARD + " integer not null, " +
                    COLUMN_RECORDS_CONVERSATION_ID + " integer not null, " +
                    COLUMN_RECORDS_DURATION + " integer not null, " +
                    COLUMN_RECORDS_DATE + " text not null);";
    /**
     * Only getConversations synchronizes on this monitor.
     */
    private final Object lock = new Object();

    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Uses the application context so the cached helper never keeps an activity or other
     * short-lived context reachable.
     */
    public static MySQLiteHelper getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new MySQLiteHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(USERS_TABLE_CREATE);
        db.execSQL(CONVERSATIONS_TABLE_CREATE);
        db.execSQL(RECORDS_TABLE_CREATE);
    }

    /**
     * Uses no migration step: every upgrade, from any old version, empties the database by
     * dropping and recreating the three tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONVERSATIONS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECORDS);
        onCreate(db);
    }

    /**
     * The id comes from the User object, not from SQLite. If a row with that id already exists,
     * SQLiteDatabase.insert returns -1 instead of throwing, and the stored row stays unchanged.
     */
    public void insertUser(User user) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_USERS_ID, user.getId());
        values.put(COLUMN_USERS_NICKNAME, user.getNickname());
        values.put(COLUMN_USERS_PROFILE_PICTURE_PATH, user.getProfilePicturePath());
        SQLiteDatabase db  = getWritableDatabase();
        db.insert(TABLE_USERS, null, values);
        db.close();
    }

    /**
     * Returns one id and path pair for every record in the table, or an empty list when there are
     * none. Paths may be null because the path column is nullable.
     */
    public ArrayList<RecordIdAndPath> getAllRecordPaths(){
        ArrayList<RecordIdAndPath> recordPaths = new ArrayList<>();
        String selectQuery = "SELECT " + COLUMN_RECORDS_ID + ", " + COLUMN_RECORDS_PATH +
                " FROM " + TABLE_RECORDS;
        SQLiteDatabase db  = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                // Column 0 is the integer id, read back as its string form, for example "42".
                RecordIdAndPath pair = new RecordIdAndPath(cursor.getString(0), cursor.getString(1));
                recordPaths.add(pair);
            } while(cursor.moveToNext());
        }
        cursor.close();
        return(recordPaths);
    }

    /**
     * Clears and refills the caller's list and returns that same instance, so the caller can reuse
     * one list across refreshes. An unknown conversation id leaves the list empty.
     */
    public ArrayList<Record> getRecords(String conversationId, ArrayList<Record> records) {
        records.clear();
        String selectQuery = "SELECT "
                +  COLUMN_RECORDS_ID + " , "
                +  COLUMN_RECORDS_USER_ID + " , "
                +  COLUMN_RECORDS_CONVERSATION_ID + " , "
                +  COLUMN_RECORDS_DURATION + " , "
                +  COLUMN_RECORDS_PATH + " ,"
                +  COLUMN_RECORDS_SERVER_PATH + " , "
                +  COLUMN_RECORDS_HIGHLIGHTED + " , "
                +  COLUMN_RECORDS_SEEN + " , "
                +  COLUMN_RECORDS_HEARD + " , "
                +  COLUMN_RECORDS_DATE + " "
                +  " FROM " + TABLE_RECORDS +
                " WHERE " + COLUMN_RECORDS_CONVERSATION_ID + "=?";
        SQLiteDatabase db  = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(conversationId)});
        if (cursor.moveToFirst()) {
            do {
                Record record = new Record();
                // The cursor indexes 0 to 9 follow the order of the SELECT list above, so adding
                // or reordering a column means shifting every index here.
                record.setId(cursor.getString(0));
                record.setUserId(cursor.getString(1));
                record.setConversationId(cursor.getString(2));
                record.setDuration(cursor.getInt(3));
                record.setRecordPath(cursor.getString(4));
                record.setServerRecordPath(cursor.getString(5));
                // Flags are stored as 1 or 0, so any other stored value reads back as false.
                record.setIsHighlighted(cursor.getInt(6) == 1);
                record.setSeen(cursor.getInt(7) == 1);
                record.setHeard(cursor.getInt(8) == 1);
                record.setDate(cursor.getString(9));
                records.add(record);
            } while(cursor.moveToNext());
        }
        cursor.close();
        return(records);
    }

    /**
     * Same mapping as getRecords, narrowed to highlighted records.
     */
    public ArrayList<Record> getHighlightedRecords(String conversationId, ArrayList<Record> records) {
        records.clear();
        String selectQuery = "SELECT "
                +  COLUMN_RECORDS_ID + " , "
                +  COLUMN_RECORDS_USER_ID + " , "
                +  COLUMN_RECORDS_CONVERSATION_ID + " , "
                +  COLUMN_RECORDS_DURATION + " , "
                +  COLUMN_RECORDS_PATH + " ,"
                +  COLUMN_RECORDS_SERVER_PATH + " , "
                +  COLUMN_RECORDS_HIGHLIGHTED + " , "
                +  COLUMN_RECORDS_SEEN + " , "
                +  COLUMN_RECORDS_HEARD + " , "
                +  COLUMN_RECORDS_DATE + " "
                +  " FROM " + TABLE_RECORDS +
                " WHERE " + COLUMN_RECORDS_CONVERSATION_ID + "=?" +
                " AND " + COLUMN_RECORDS_HIGHLIGHTED + "='1'";
        SQLiteDatabase db  = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(conversationId)});
        if (cursor.moveToFirst()) {
            do {
                Record record = new Record();
                record.setId(cursor.getString(0));
                record.setUserId(cursor.getString(1));
                record.setConversationId(cursor.getString(2));
                record.setDuration(cursor.getInt(3));
                record.setRecordPath(cursor.getString(4));
                record.setServerRecordPath(cursor.getString(5));
                record.setIsHighlighted(cursor.getInt(6) == 1);
                record.setSeen(cursor.getInt(7) == 1);
                record.setHeard(cursor.getInt(8) == 1);
                record.setDate(cursor.getString(9));
                records.add(record);
            } while(cursor.moveToNext());
        }
        cursor.close();
        return(records);
    }


    /**
     * Returns every record id joined by commas. For example, ids 3, 7 and 12 give "3,7,12", in
     * whatever order SQLite visits the rows. On an empty table GROUP_CONCAT yields NULL, and
     * IFNULL turns that into "-1".
     */
    public String getFormattedRecordIds() {
        String result = "-1";
        String selectQuery = "SELECT IFNULL(GROUP_CONCAT(" + COLUMN_RECORDS_ID + ",','), '-1') from "
                +  TABLE_RECORDS;
        SQLiteDatabase db  = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            result = cursor.getString(0);
        }
        cursor.close();
        return(result);
    }

    /**
     * Returns false both when the conversation is not archived and when no conversation with that
     * id exists.
     */
    public boolean isArchived(String conversationId) {
        String selectQuery = "SELECT " + COLUMN_CONVERSATIONS_IS_ARCHIVED +
                " from " + TABLE_CONVERSATIONS +
                " where " + COLUMN_CONVERSATIONS_ID + "=?";
        boolean result = false;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(conversationId)});
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0)==1;
        }
        cursor.close();
        return (result);
    }

    /**
     * Writes every column, including the caller-chosen id. If that id is already stored, the
     * insert returns -1 and nothing changes, so updateRecord is the way to modify an existing
     * record.
     */
    public void insertRecord(Record record) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_RECORDS_ID, record.getId());
        values.put(COLUMN_RECORDS_PATH, record.getRecordPath());
        values.put(COLUMN_RECORDS_SERVER_PATH, record.getServerRecordPath());
        values.put(COLUMN_RECORDS_USER_ID, record.getUserId());
        values.put(COLUMN_RECORDS_HIGHLIGHTED, record.getIsHighlighted() ? 1 : 0);
        values.put(COLUMN_RECORDS_SEEN, record.getSeen() ? 1 : 0);
        values.put(COLUMN_RECORDS_HEARD, record.getHeard() ? 1 : 0);
        values.put(COLUMN_RECORDS_CONVERSATION_ID, record.getConversationId());
        values.put(COLUMN_RECORDS_DURATION, record.getDuration());
        values.put(COLUMN_RECORDS_DATE, record.getDate());
        SQLiteDatabase db  = getWritableDatabase();
        db.insert(TABLE_RECORDS, null, values);
        db.close();
    }

    /**
     * Same aggregation as getFormattedRecordIds, applied to conversation ids. It also gives "-1"
     * when the table is empty.
     */
    public String getFormattedConversationIds() {
        String result = "-1";
        String selectQuery = "SELECT IFNULL(GROUP_CONCAT(" + COLUMN_CONVERSATIONS_ID + ",','), '-1') from "
                +  TABLE_CONVERSATIONS;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            result = cursor.getString(0);
        }
        cursor.close();
        return(result);
    }

    /**
     * Lists the conversations that are neither archived nor blocked, each joined to its partner
     * user. Globals.LOGGED_USER must be set before the call, because its id fills the single
     * placeholder in the unseen-count subquery.
     */
    public ArrayList<Conversation> getConversations(ArrayList<Conversation> conversations) {
        synchronized(lock) {
            conversations.clear();
            // Besides the joined columns, each row carries the date of the newest record, the
            // count of records sent by someone other than the logged user that are unseen, the
            // initial date and the total record count. Rows sort by newest record first. A
            // conversation with no records has a NULL date, and in a descending sort SQLite places
            // NULLs last.
            String selectQuery =
                    "SELECT "
                            // CONVERSATIONS
                            + "c." + COLUMN_CONVERSATIONS_ID + ", "
                            + "c." + COLUMN_CONVERSATIONS_IS_BLOCKED + ", "
                            + "c." + COLUMN_CONVERSATIONS_IS_ARCHIVED + ", "
                            // USER
                            + "u." + COLUMN_USERS_ID + ", "
                            + "u." + COLUMN_USERS_NICKNAME + ", "
                            + "u." + COLUMN_USERS_PROFILE_PICTURE_PATH + ", "
                            // LAST MESSAGE DATE
                            + "(select r." + COLUMN_RECORDS_DATE + " from " + MySQLiteHelper.TABLE_RECORDS + " r where r." + COLUMN_RECORDS_CONVERSATION_ID +
                            " = c." + COLUMN_CONVERSATIONS_ID + " order by "
                            + COLUMN_RECORDS_DATE + " desc limit 1) last_message_date" + " ,"

                            // UNSEEN MESSAGES
                            + "(SELECT COUNT(*) FROM " + TABLE_RECORDS + " recs WHERE recs." + COLUMN_RECORDS_CONVERSATION_ID + " = c." + COLUMN_CONVERSATIONS_ID +
                            " AND recs." + COLUMN_RECORDS_USER_ID + " <> ?" +
                            " AND (recs." + COLUMN_RECORDS_SEEN + " IS NULL OR recs." + COLUMN_RECORDS_SEEN + " = '0')" + ")" + ", "

                            + "c." + COLUMN_CONVERSATIONS_INITIAL_DATE + ","

                            + "(SELECT COUNT(*) FROM " + TABLE_RECORDS + " recs WHERE recs."
                            + COLUMN_RECORDS_CONVERSATION_ID + " = c." + COLUMN_CONVERSATIONS_ID + ")"

                            + " FROM " + TABLE_CONVERSATIONS + " c JOIN " + TABLE_USERS
                            + " u ON c." + COLUMN_CONVERSATIONS_PARTNER + "=u." + COLUMN_USERS_ID

                            + " WHERE c." + COLUMN_CONVERSATIONS_IS_ARCHIVED + "='0'"
                            + " AND c." + COLUMN_CONVERSATIONS_IS_BLOCKED + "='0'"
                            + " ORDER BY last_message_date desc";
            SQLiteDatabase db = getReadableDatabase();
            // Because of the inner join, a conversation whose partner_id has no matching users row
            // is left out.
            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(Globals.LOGGED_USER.getId())});
            if (cursor.moveToFirst()) {
                do {
                    Conversation conversation = new Conversation();
                    conversation.setId(cursor.getString(0));
                    // The text flags '1' and '0' convert to the integers 1 and 0 through getInt.
                    conversation.setIsBlocked(cursor.getInt(1) == 1);
                    conversation.setIsArchived(cursor.getInt(2) == 1);
                    User u = new User();
                    u.setId(cursor.getString(3));
                    u.setNickname(cursor.getString(4));
                    u.setProfilePicturePath(cursor.getString(5));
                    conversation.setPartner(u);
                    conversation.setLastMessageDate(cursor.getString(6));
                    // The counts are stored on the model as strings. For example, a conversation
                    // with 5 records, 2 of them unseen from the partner, gives "2" here and "5" in
                    // column 9.
                    conversation.setNumOfUnseenRecords(cursor.getString(7));
                    conversation.setInitialDate(cursor.getString(8));
                    conversation.setNumOfTotalRecords(cursor.getString(9));
                    conversations.add(conversation);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return (conversations);
        }
    }

    /**
     * Mirrors getConversations but selects archived, unblocked conversations. It does not take the
     * lock, and it also needs Globals.LOGGED_USER to be set.
     */
    public ArrayList<Conversation> getArchivedConversations(ArrayList<Conversation> conversations) {
        conversations.clear();
        String selectQuery =
                "SELECT "
                        // CONVERSATIONS
                        + "c." + COLUMN_CONVERSATIONS_ID + ", "
                        + "c." + COLUMN_CONVERSATIONS_IS_BLOCKED + ", "
                        + "c." + COLUMN_CONVERSATIONS_IS_ARCHIVED + ", "
                        // USER
                        + "u." + COLUMN_USERS_ID + ", "
                        + "u." + COLUMN_USERS_NICKNAME + ", "
                        + "u." + COLUMN_USERS_PROFILE_PICTURE_PATH + ", "
                        // LAST MESSAGE DATE
                        + "(select r." + COLUMN_RECORDS_DATE + " from " + MySQLiteHelper.TABLE_RECORDS + " r where r." + COLUMN_RECORDS_CONVERSATION_ID +
                        " = c." + COLUMN_CONVERSATIONS_ID + " order by "
                        + COLUMN_RECORDS_DATE + " desc limit 1) last_message_date" + " ,"
                        // UNSEEN MESSAGES
                        + "(SELECT COUNT(*) FROM " + TABLE_RECORDS + " recs WHERE recs." + COLUMN_RECORDS_CONVERSATION_ID + " = c." + COLUMN_CONVERSATIONS_ID +
                        " AND recs." + COLUMN_RECORDS_USER_ID + " <> ?" +
                        " AND (recs." + COLUMN_RECORDS_SEEN + " IS NULL OR recs." + COLUMN_RECORDS_SEEN + " = '0')" + ")" + ", "

                        + "c." + COLUMN_CONVERSATIONS_INITIAL_DATE + ","

                        + "(SELECT COUNT(*) FROM " + TABLE_RECORDS + " recs WHERE recs."
                        + COLUMN_RECORDS_CONVERSATION_ID + " = c." + COLUMN_CONVERSATIONS_ID + ")"

                        + " FROM " + TABLE_CONVERSATIONS + " c JOIN " + TABLE_USERS
                        + " u ON c." + COLUMN_CONVERSATIONS_PARTNER + "=u." + COLUMN_USERS_ID

                        + " WHERE c." + COLUMN_CONVERSATIONS_IS_ARCHIVED + "='1'"
                        + " AND c." + COLUMN_CONVERSATIONS_IS_BLOCKED + "='0'"
                        + " ORDER BY last_message_date desc";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(Globals.LOGGED_USER.getId())});

        if (cursor.moveToFirst()) {
            do {
                Conversation conversation = new Conversation();
                conversation.setId(cursor.getString(0));
                conversation.setIsBlocked(cursor.getInt(1) == 1);
                conversation.setIsArchived(cursor.getInt(2) == 1);
                if(!conversation.getIsBlocked()) {
                    User u = new User();
                    u.setId(cursor.getString(3));
                    u.setNickname(cursor.getString(4));
                    u.setProfilePicturePath(cursor.getString(5));
                    conversation.setPartner(u);
                    conversation.setLastMessageDate(cursor.getString(6));
                    conversation.setNumOfUnseenRecords(cursor.getString(7));
                    conversation.setInitialDate(cursor.getString(8));
                    conversation.setNumOfTotalRecords(cursor.getString(9));
                    conversations.add(conversation);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return (conversations);
    }

    /**
     * Updates only the blocked flag of the matching row. An unknown id updates zero rows without
     * error.
     */
    public void blockConversation(String conversationId) {
        String where = COLUMN_CONVERSATIONS_ID + " = ?";
        ContentValues values = new ContentValues();
        values.put(COLUMN_CONVERSATIONS_IS_BLOCKED, 1);
        SQLiteDatabase db  = getWritableDatabase();
        db.update(TABLE_CONVERSATIONS, values, where, new String[]{String.valueOf(conversationId)});
        db.close();
    }

    public void unblockConversation(String conversationId) {
        String where = COLUMN_CONVERSATIONS_ID + " = ?";
        ContentValues values = new ContentValues();
        values.put(COLUMN_CONVERSATIONS_IS_BLOCKED, 0);
        SQLiteDatabase db  = getWritableDatabase();
        db.update(TABLE_CONVERSATIONS, values, where, new String[]{String.valueOf(conversationId)});
        db.close();
    }

    /**
     * After this call the conversation moves from the getConversations result to the
     * getArchivedConversations result, unless it is blocked.
     */
    public void archiveConversation(String conversationId) {
        String where = COLUMN_CONVERSATIONS_ID + " = ?";
        ContentValues values = new ContentValues();
        values.put(COLUMN_CONVERSATIONS_IS_ARCHIVED, 1);
        SQLiteDatabase db  = getWritableDatabase();
        db.update(TABLE_CONVERSATIONS, values, where, new String[]{String.valueOf(conversationId)});
        db.close();
    }

    /**
     * SQLiteDatabase.update adds a WHERE clause only when the clause is non-empty, so the empty
     * string applies the change to every conversation row.
     */
    public void archiveAllConversations() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CONVERSATIONS_IS_ARCHIVED, 1);
        SQLiteDatabase db  = getWritableDatabase();
        db.update(TABLE_CONVERSATIONS, values, "", null);
        db.close();
    }

    public void unarchiveAllConversations() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CONVERSATIONS_IS_ARCHIVED, 0);
        SQLiteDatabase db  = getWritableDatabase();
        db.update(TABLE_CONVERSATIONS, values, "", null);
        db.close();
    }
    public void unarchiveConversation(String conversationId) {
        String where = COLUMN_CONVERSATIONS_ID + " = ?";
        ContentValues values = new ContentValues();
        values.put(COLUMN_CONVERSATIONS_IS_ARCHIVED, 0);
        SQLiteDatabase db  = getWritableDatabase();
        db.update(TABLE_CONVERSATIONS, values, where, new String[]{String.valueOf(conversationId)});
        db.close();
    }

    /**
     * Writes the partner user and then the conversation on the same open database, with no
     * transaction around them. If the partner id is already stored, the user insert returns -1 and
     * the conversation insert still goes ahead, referring to the existing user row.
     */
    public void insertConversation(Conversation conversation){
        ContentValues values = new ContentValues();
        User user = conversation.getPartner();
        values.put(COLUMN_USERS_ID, user.getId());
        values.put(COLUMN_USERS_NICKNAME, user.getNickname());
        values.put(COLUMN_USERS_PROFILE_PICTURE_PATH, user.getProfilePicturePath());
        SQLiteDatabase db  = getWritableDatabase();
        db.insert(TABLE_USERS, null, values);

        values = new ContentValues();
        values.put(COLUMN_CONVERSATIONS_ID, conversation.getId());
        // The partner reference is taken from the embedded User, so it always matches the user row
        // written above.
        values.put(COLUMN_CONVERSATIONS_PARTNER, user.getId());
        values.put(COLUMN_CONVERSATIONS_INITIAL_DATE, conversation.getInitialDate());
        values.put(COLUMN_CONVERSATIONS_IS_BLOCKED, conversation.getIsBlocked()?1:0);
        values.put(COLUMN_CONVERSATIONS_IS_ARCHIVED, conversation.getIsArchived()?1:0);
        db.insert(TABLE_CONVERSATIONS, null, values);
        db.close();
    }

    /**
     * Marks as seen only the records in this conversation written by partnerId that are still
     * unseen, which lowers the unseen count the listings compute. The argument array lists
     * conversationId before partnerId to match the order of the placeholders.
     */
    public void updateConversationSeen(String partnerId, String conversationId) {
        SQLiteDatabase db  = getWritableDatabase();
        String where = COLUMN_RECORDS_CONVERSATION_ID  + " = ? AND "
                + COLUMN_RECORDS_USER_ID + " = ? AND " + COLUMN_RECORDS_SEEN + "=0";
        ContentValues values = new ContentValues();
        values.put(COLUMN_RECORDS_SEEN, 1);
        db.update(TABLE_RECORDS, values, where,
                new String[]{String.valueOf(conversationId), String.valueOf(partnerId)});
        db.close();
    }

    /**
     * Replaces every column except the id with the values held by the Record, so fields the caller
     * never set overwrite the stored ones. If no row has the id, nothing changes.
     */
    public void updateRecord(Record record) {
        String where = COLUMN_RECORDS_ID + " = ?";
        ContentValues values = new ContentValues();
        values.put(COLUMN_RECORDS_PATH, record.getRecordPath());
        values.put(COLUMN_RECORDS_SERVER_PATH, record.getServerRecordPath());
        values.put(COLUMN_RECORDS_USER_ID, record.getUserId());
        values.put(COLUMN_RECORDS_HIGHLIGHTED, record.getIsHighlighted() ? 1 : 0);
        values.put(COLUMN_RECORDS_SEEN, record.getSeen() ? 1 : 0);
        values.put(COLUMN_RECORDS_HEARD, record.getHeard() ? 1 : 0);
        values.put(COLUMN_RECORDS_CONVERSATION_ID, record.getConversationId());
        values.put(COLUMN_RECORDS_DURATION, record.getDuration());
        values.put(COLUMN_RECORDS_DATE, record.getDate());
        SQLiteDatabase db = getWritableDatabase();
        db.update(TABLE_RECORDS, values, where, new String[]{String.valueOf(record.getId())});
        db.close();
    }

    /**
     * Updates the partner's users row by user id and then the conversation row by conversation id.
     * The partner id is rewritten too, so passing a different partner re-points the conversation
     * without creating that user.
     */
    public void updateConversation(Conversation conversation) {
        ContentValues values = new ContentValues();
        User user = conversation.getPartner();
        String where = COLUMN_USERS_ID + " = ?";
        values.put(COLUMN_USERS_NICKNAME, user.getNickname());
        values.put(COLUMN_USERS_PROFILE_PICTURE_PATH, user.getProfilePicturePath());
        SQLiteDatabase db = getWritableDatabase();
        db.update(TABLE_USERS, values, where, new String[]{String.valueOf(user.getId())});

        values = new ContentValues();
        where = COLUMN_CONVERSATIONS_ID + " = ?";
        values.put(COLUMN_CONVERSATIONS_PARTNER, user.getId());
        values.put(COLUMN_CONVERSATIONS_INITIAL_DATE, conversation.getInitialDate());
        values.put(COLUMN_CONVERSATIONS_IS_BLOCKED, conversation.getIsBlocked()?1:0);
        values.put(COLUMN_CONVERSATIONS_IS_ARCHIVED, conversation.getIsArchived()?1:0);
        db.update(TABLE_CONVERSATIONS, values, where, new String[]{String.valueOf(conversation.getId())});
        db.close();
    }

    /**
     * Changes only the nickname and picture path. Unlike insertUser, a missing id leaves the table
     * untouched and adds no row.
     */
    public void updateUser(User user) {
        ContentValues values = new ContentValues();
        String where = COLUMN_USERS_ID + " = ?";
        values.put(COLUMN_USERS_NICKNAME, user.getNickname());
        values.put(COLUMN_USERS_PROFILE_PICTURE_PATH, user.getProfilePicturePath());
        SQLiteDatabase db = getWritableDatabase();
        db.update(TABLE_USERS, values, where, new String[]{String.valueOf(user.getId())});
        db.close();
    }

    /**
     * An inner, non-static class, so each instance is created through a helper instance, as
     * getAllRecordPaths does. It pairs a record's id with its nullable local path.
     */
    public class RecordIdAndPath{
        public String recordId;
        public String recordPath;

        public RecordIdAndPath(String id, String path) {
            this.recordId = id;
            this.recordPath = path;
        }
    }

}
