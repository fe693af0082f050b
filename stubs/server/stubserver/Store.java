/*
 * Stand-in for the app's backend server: the state it keeps in memory (users, conversations,
 * records, tones, hashtags, follows, notifications, images) and how it is written as JSON.
 * Files (audio, images) live in a temp directory. Callers hold the Handlers lock.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

class Store {

    static class User {
        int id;
        String email, password, nickname, date;
        String firstName = "", lastName = "", picture = "", country = "", facebookId = "", birthday = "";
        String activationKey = "", accessKey, deviceToken = "", deviceType = "";
        boolean active, online;
        String lastSeen;
        int recordingWith; // partner user id while recording, else 0
        int nicknameChanges = 3;
        int pictures;
    }

    static class Conversation {
        int id, starter, partner;
        String date;
        Set<Integer> blockedBy = new HashSet<Integer>();

        boolean has(int userId) {
            return starter == userId || partner == userId;
        }

        int other(int userId) {
            return starter == userId ? partner : starter;
        }
    }

    static class Record {
        int id, conversationId, userId, duration;
        String date;
        boolean highlighted, seen, heard;
        Set<Integer> reporters = new HashSet<Integer>();
        File file;
    }

    static class Tone {
        int id, parentId, rootId, userId, duration, plays, responds;
        String label, date, lastDate;
        long order; // raised on creation and on every respond: "newest first"
        File file;
        Set<Integer> likes = new java.util.LinkedHashSet<Integer>();
        Set<Integer> heard = new HashSet<Integer>();
        List<String> hashtags = new ArrayList<String>();
    }

    static class Notification {
        int performer, receiver;
        String text;
    }

    final File dir;
    final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    final Map<Integer, Conversation> conversations = new LinkedHashMap<Integer, Conversation>();
    final Map<Integer, Record> records = new LinkedHashMap<Integer, Record>();
    final Map<Integer, Tone> tones = new LinkedHashMap<Integer, Tone>();
    final Map<String, String> hashtagNames = new LinkedHashMap<String, String>(); // lower-case -> name
    final Map<String, Integer> hashtagIds = new LinkedHashMap<String, Integer>();
    final List<int[]> follows = new ArrayList<int[]>(); // {follower, followed}
    final List<Notification> notifications = new ArrayList<Notification>();
    final Map<String, File> images = new LinkedHashMap<String, File>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;
    private long order;

    Store(File dir) {
        this.dir = dir;
    }

    int newId() {
        return nextId++;
    }

    long nextOrder() {
        return ++order;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    String randomKey(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    File save(String path, byte[] data) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    // ---- users

    User newUser(String email, String password, String nickname) {
        User u = new User();
        u.id = newId();
        u.email = email;
        u.password = password;
        u.nickname = nickname;
        u.date = now();
        u.lastSeen = u.date;
        users.put(u.id, u);
        return u;
    }

    User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    User userByNickname(String nickname) {
        for (User u : users.values()) {
            if (u.nickname.equalsIgnoreCase(nickname)) {
                return u;
            }
        }
        return null;
    }

    User userByFacebookId(String token) {
        for (User u : users.values()) {
            if (u.facebookId.equals(token)) {
                return u;
            }
        }
        return null;
    }

    User userByAccessKey(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        for (User u : users.values()) {
            if (key.equals(u.accessKey)) {
                return u;
            }
        }
        return null;
    }

    boolean isFollowing(int follower, int followed) {
        for (int[] f : follows) {
            if (f[0] == follower && f[1] == followed) {
                return true;
            }
        }
        return false;
    }

    int countFollows(int userId, int side) {
        int n = 0;
        for (int[] f : follows) {
            if (f[side] == userId) {
                n++;
            }
        }
        return n;
    }

    void notify(User performer, int receiver, String text) {
        if (performer.id == receiver) {
            return;
        }
        Notification n = new Notification();
        n.performer = performer.id;
        n.receiver = receiver;
        n.text = text;
        notifications.add(n);
    }

    // ---- conversations and records

    List<Conversation> conversationsOf(int userId) {
        List<Conversation> list = new ArrayList<Conversation>();
        for (Conversation c : conversations.values()) {
            if (c.has(userId)) {
                list.add(c);
            }
        }
        return list;
    }

    boolean blockedBetween(int a, int b) {
        for (Conversation c : conversationsOf(a)) {
            if (c.other(a) == b && !c.blockedBy.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    User randomPartner(User me) {
        List<User> candidates = new ArrayList<User>();
        for (User u : users.values()) {
            if (u.active && u.id != me.id && !blockedBetween(me.id, u.id)) {
                candidates.add(u);
            }
        }
        return candidates.isEmpty() ? null : candidates.get(new Random().nextInt(candidates.size()));
    }

    /** The existing unblocked conversation between the two, or a new one started by me. */
    Conversation openConversation(User me, User partner) {
        for (Conversation c : conversationsOf(me.id)) {
            if (c.other(me.id) == partner.id && c.blockedBy.isEmpty()) {
                return c;
            }
        }
        Conversation c = new Conversation();
        c.id = newId();
        c.starter = me.id;
        c.partner = partner.id;
        c.date = now();
        conversations.put(c.id, c);
        return c;
    }

    Record addRecord(Conversation c, User me, int duration, byte[] audio) throws IOException {
        Record r = new Record();
        r.id = newId();
        r.conversationId = c.id;
        r.userId = me.id;
        r.duration = duration;
        r.date = now();
        r.file = save("records/record_" + r.id + ".m4a", audio);
        records.put(r.id, r);
        return r;
    }

    List<Record> recordsOf(Conversation c) {
        List<Record> list = new ArrayList<Record>();
        for (Record r : records.values()) {
            if (r.conversationId == c.id) {
                list.add(r);
            }
        }
        return list;
    }

    // ---- tones

    List<Tone> rootTones(int userId, String hashtag) {
        List<Tone> list = new ArrayList<Tone>();
        for (Tone t : tones.values()) {
            if (t.parentId == 0 && (userId == 0 || t.userId == userId)
                    && (hashtag == null || hasHashtag(t, hashtag))) {
                list.add(t);
            }
        }
        Collections.sort(list, new Comparator<Tone>() {
            @Override
            public int compare(Tone a, Tone b) {
                return Long.compare(b.order, a.order);
            }
        });
        return list;
    }

    static String hashtagName(String name) {
        name = name == null ? "" : name.trim();
        while (name.startsWith("#")) {
            name = name.substring(1).trim();
        }
        return name;
    }

    boolean hasHashtag(Tone t, String name) {
        for (String h : t.hashtags) {
            if (h.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    void addHashtag(Tone t, String name) {
        String key = name.toLowerCase(Locale.ENGLISH);
        if (!hashtagNames.containsKey(key)) {
            hashtagNames.put(key, name);
            hashtagIds.put(key, newId());
        }
        t.hashtags.add(hashtagNames.get(key));
    }

    // ---- JSON

    JSONObject userJson(User u, User caller) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", String.valueOf(u.id));
        o.put("email", u.email);
        o.put("nickname", u.nickname);
        o.put("first_name", u.firstName);
        o.put("last_name", u.lastName);
        o.put("profile_picture_path", u.picture);
        o.put("country", u.country);
        o.put("facebook_id", u.facebookId);
        o.put("birthday_date", u.birthday);
        o.put("followers_count", String.valueOf(countFollows(u.id, 1)));
        o.put("is_followed_by_me", isFollowing(caller.id, u.id) ? "1" : "0");
        return o;
    }

    JSONObject recordJson(Record r) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", String.valueOf(r.id));
        o.put("conversation_id", String.valueOf(r.conversationId));
        o.put("user_id", String.valueOf(r.userId));
        o.put("path", "records/record_" + r.id + ".m4a");
        o.put("file_name", "record_" + r.id + ".m4a");
        o.put("duration", r.duration);
        o.put("date", r.date);
        o.put("is_highlighted", r.highlighted ? "1" : "0");
        o.put("seen", r.seen ? "1" : "0");
        o.put("heard", r.heard ? "1" : "0");
        return o;
    }

    JSONObject conversationJson(Conversation c, User caller) throws JSONException {
        String last = c.date;
        int unseen = 0;
        List<Record> list = recordsOf(c);
        for (Record r : list) {
            last = r.date;
            if (r.userId != caller.id && !r.seen) {
                unseen++;
            }
        }
        JSONObject o = new JSONObject();
        o.put("id", String.valueOf(c.id));
        o.put("last_message_date", last);
        o.put("date", c.date);
        o.put("records_count", String.valueOf(list.size()));
        o.put("unseen_records_count", String.valueOf(unseen));
        o.put("is_blocked", c.blockedBy.contains(caller.id) ? "1" : "0");
        o.put("partner", userJson(users.get(c.other(caller.id)), caller));
        return o;
    }

    JSONObject toneJson(Tone t, User caller) throws JSONException {
        User owner = users.get(t.userId);
        JSONObject o = new JSONObject();
        o.put("id", String.valueOf(t.id));
        o.put("parent_id", t.parentId == 0 ? "-1" : String.valueOf(t.parentId));
        o.put("duration", String.valueOf(t.duration));
        o.put("path", "tone_" + t.id + ".m4a");
        o.put("user_profile_picture_path", owner.picture);
        o.put("user_id", String.valueOf(t.userId));
        o.put("label", t.label);
        o.put("responds_count", String.valueOf(t.responds));
        o.put("likes_count", String.valueOf(t.likes.size()));
        o.put("plays_count", String.valueOf(t.plays));
        o.put("user_nickname", owner.nickname);
        o.put("hashtags", new JSONArray(t.hashtags));
        o.put("date", t.lastDate);
        o.put("user_liked", t.likes.contains(caller.id) ? "1" : "0");
        o.put("user_heard", t.heard.contains(caller.id) ? "1" : "0");
        return o;
    }

    JSONArray tonesJson(List<Tone> list, User caller) throws JSONException {
        JSONArray a = new JSONArray();
        for (Tone t : list) {
            a.put(toneJson(t, caller));
        }
        return a;
    }
}
