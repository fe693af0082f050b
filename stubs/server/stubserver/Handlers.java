/*
 * Stand-in for the app's backend server: one method per request the app sends. Every answer is
 * built from what earlier requests stored in the Store. One lock (this object) guards it all.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.StubServer.Reply;
import stubserver.Store.Conversation;
import stubserver.Store.Notification;
import stubserver.Store.Record;
import stubserver.Store.Tone;
import stubserver.Store.User;

class Handlers {

    private final Store s;
    private final StubServer server;

    Handlers(Store store, StubServer server) {
        this.s = store;
        this.server = server;
    }

    synchronized Reply handle(String path, Map<String, String> p, Map<String, byte[]> files)
            throws JSONException, IOException {
        if (path.equals("/activate.php")) {
            return activate(p);
        }
        if (path.equals("/login.php")) {
            return login(p);
        }
        if (!path.equals("/requests.php") && !path.equals("/upload_record.php")) {
            return Reply.text(404, "Not found");
        }
        String request = str(p, "request");
        if (path.equals("/requests.php") && request.equals("register_new_user")) {
            return register(p);
        }
        if (path.equals("/requests.php") && request.equals("resend_activation_key")) {
            return resendActivation(p);
        }
        User me = s.userByAccessKey(p.get("access_key"));
        if (me == null) {
            return result("invalid-access-key");
        }
        if (path.equals("/upload_record.php")) {
            return uploadRecord(me, p, files);
        }
        switch (request) {
            case "update_nickname": return updateNickname(me, p);
            case "change_profile_picture": return changeProfilePicture(me, files);
            case "download_image_android": return downloadImage(p);
            case "full_profile": return fullProfile(me, p);
            case "follow_user": return follow(me, p, true);
            case "unfollow_user": return follow(me, p, false);
            case "get_followers_list": return followList(me, id(p, "followed_user_id"), 0);
            case "get_following_list": return followList(me, id(p, "follower_user_id"), 1);
            case "entered_conversation": return enteredConversation(me, p);
            case "heard_record": return heardRecord(me, p);
            case "toggle_highlight": return toggleHighlight(me, p);
            case "report_record": return reportRecord(me, p);
            case "block_conversation": return block(me, p, true);
            case "unblock_conversation": return block(me, p, false);
            case "blocked_conversations": return blockedConversations(me);
            case "download_record": return downloadRecord(me, p);
            case "enter_app": return presence(me, true);
            case "exit_app": return presence(me, false);
            case "recording_state": return recordingState(me, p);
            case "get_all_updates": return allUpdates(me, p);
            case "get_new_records": return newRecords(me, p);
            case "recent_notifications": return recentNotifications(me);
            case "post_tone": return postTone(me, p, files);
            case "home_tones": return tonesReply(s.rootTones(0, null), me, 50);
            case "hashtag_tones": return tonesReply(s.rootTones(0, Store.hashtagName(p.get("hashtag"))), me, 50);
            case "featured_hashtags": return featuredHashtags();
            case "tones_tree_list": return tonesTree(me, p);
            case "download_tone": return downloadTone(p);
            case "hear_tone": return hearTone(me, p);
            case "like_tone": return like(me, p, true);
            case "unlike_tone": return like(me, p, false);
            case "tones_users_likes": return likers(me, p);
            case "add_hashtag": return addHashtag(me, p);
            default: return result("unknown-request");
        }
    }

    // ---- accounts

    private Reply register(Map<String, String> p) throws JSONException {
        String email = str(p, "email").trim();
        String password = str(p, "password");
        String nickname = str(p, "nickname").trim();
        if (email.isEmpty() || password.isEmpty() || nickname.isEmpty()) {
            return result("invalid-information");
        }
        if (s.userByEmail(email) != null) {
            return result("email-already-used");
        }
        if (s.userByNickname(nickname) != null) {
            return result("nickname-already-used");
        }
        User u = s.newUser(email, password, nickname);
        u.activationKey = s.randomKey(8);
        logActivationLink(u);
        return result("successful-activation-required");
    }

    private Reply resendActivation(Map<String, String> p) throws JSONException {
        User u = s.userByEmail(str(p, "email").trim());
        if (u == null || u.activationKey.isEmpty()) {
            return result("invalid-information");
        }
        if (u.active) {
            return result("already-activated");
        }
        logActivationLink(u);
        return result("successful");
    }

    private void logActivationLink(User u) {
        String email;
        try {
            email = URLEncoder.encode(u.email, "UTF-8").replace("%40", "@");
        } catch (UnsupportedEncodingException e) {
            email = u.email;
        }
        // Nothing here sends mail: the link and its key are only passed to server.log, so the
        // account is activated only when that link is opened from there.
        server.log("Activation link for " + u.email + ": " + server.url() + "activate.php?email="
                + email + "&key=" + u.activationKey);
    }

    private Reply activate(Map<String, String> p) {
        User u = s.userByEmail(str(p, "email").trim());
        if (u == null || u.activationKey.isEmpty() || !u.activationKey.equals(str(p, "key"))) {
            return Reply.text(200, "<html><body>Invalid activation link.</body></html>");
        }
        u.active = true;
        return Reply.text(200, "<html><body>Your account " + u.email
                + " is activated, you can log in now.</body></html>");
    }

    private Reply login(Map<String, String> p) throws JSONException {
        String token = str(p, "accessToken");
        User u;
        if (!token.isEmpty()) {
            // Facebook stand-in: the token names the account
            u = s.userByFacebookId(token);
            if (u == null) {
                String nickname = "fb_" + token;
                if (s.userByNickname(nickname) != null) {
                    nickname = nickname + "_" + s.users.size();
                }
                u = s.newUser("fb_" + token, "", nickname);
                u.facebookId = token;
                u.active = true;
            }
        } else {
            u = s.userByEmail(str(p, "email").trim());
            if (u == null || u.password.isEmpty() || !u.password.equals(str(p, "password"))) {
                return result("invalid-information");
            }
            if (!u.active) {
                return result("activation-required");
            }
        }
        u.deviceToken = str(p, "deviceToken");
        u.deviceType = str(p, "device_type");
        if (u.accessKey == null) {
            u.accessKey = s.randomKey(16);
        }
        JSONObject o = ok();
        o.put("access_key", u.accessKey);
        o.put("user", s.userJson(u, u));
        return Reply.json(o);
    }

    private Reply updateNickname(User me, Map<String, String> p) throws JSONException {
        String nickname = str(p, "nickname").trim();
        if (nickname.isEmpty()) {
            return result("invalid-information");
        }
        if (s.userByNickname(nickname) != null) {
            return result("nickname-already-used");
        }
        if (me.nicknameChanges <= 0) {
            return result("no-changes-left");
        }
        me.nickname = nickname;
        me.nicknameChanges--;
        return result("successful");
    }

    private Reply changeProfilePicture(User me, Map<String, byte[]> files)
            throws JSONException, IOException {
        byte[] image = file(files);
        if (image == null) {
            return result("invalid-information");
        }
        me.pictures++;
        String path = "images/u" + me.id + "_" + me.pictures + (isPng(image) ? ".png" : ".jpg");
        s.images.put(path, s.save(path, image));
        me.picture = path;
        JSONObject o = ok();
        o.put("path", path);
        return Reply.json(o);
    }

    private Reply downloadImage(Map<String, String> p) throws IOException {
        java.io.File file = s.images.get(str(p, "image_path"));
        if (file == null) {
            return Reply.text(404, "No such image");
        }
        byte[] data = Files.readAllBytes(file.toPath());
        return Reply.bytes(isPng(data) ? "image/png" : "image/jpeg", data);
    }

    // ---- profiles and follows

    private Reply fullProfile(User me, Map<String, String> p) throws JSONException {
        User u = s.users.get(id(p, "profile_user_id"));
        JSONObject userResult = new JSONObject();
        JSONObject statisticsResult = new JSONObject();
        JSONObject tonesResult = new JSONObject();
        if (u == null) {
            userResult.put("result", "invalid-information");
            userResult.put("is_followed", false);
            statisticsResult.put("result", "invalid-information");
            tonesResult.put("result", "invalid-information");
        } else {
            userResult.put("result", "successful");
            userResult.put("user", s.userJson(u, me));
            userResult.put("is_followed", s.isFollowing(me.id, u.id));

            int started = 0;
            int sent = 0;
            int received = 0;
            for (Conversation c : s.conversationsOf(u.id)) {
                if (c.starter == u.id) {
                    started++;
                }
                for (Record r : s.recordsOf(c)) {
                    if (r.userId == u.id) {
                        sent++;
                    } else {
                        received++;
                    }
                }
            }
            List<Tone> tones = s.rootTones(u.id, null);
            JSONObject statistics = new JSONObject();
            statistics.put("conversations_started", started);
            statistics.put("records_sent", String.valueOf(sent));
            statistics.put("records_recieved", String.valueOf(received));
            statistics.put("available_nickname_changes", String.valueOf(u.nicknameChanges));
            statistics.put("followers", String.valueOf(s.countFollows(u.id, 1)));
            statistics.put("following", String.valueOf(s.countFollows(u.id, 0)));
            statistics.put("tones_published", String.valueOf(tones.size()));
            statisticsResult.put("result", "successful");
            statisticsResult.put("statistics", statistics);
            tonesResult.put("result", "successful");
            tonesResult.put("tones", s.tonesJson(tones, me));
        }
        JSONObject o = new JSONObject();
        o.put("user_result", userResult);
        o.put("statistics_result", statisticsResult);
        o.put("tones_result", tonesResult);
        return Reply.json(o);
    }

    private Reply follow(User me, Map<String, String> p, boolean follow) throws JSONException {
        User u = s.users.get(id(p, "followed_user_id"));
        if (u == null || u.id == me.id) {
            return result("invalid-information");
        }
        boolean following = s.isFollowing(me.id, u.id);
        if (follow && !following) {
            s.follows.add(new int[]{me.id, u.id});
            s.notify(me, u.id, me.nickname + " started following you");
        } else if (!follow && following) {
            for (Iterator<int[]> it = s.follows.iterator(); it.hasNext(); ) {
                int[] f = it.next();
                if (f[0] == me.id && f[1] == u.id) {
                    it.remove();
                }
            }
        }
        return result("successful");
    }

    // side 0: the followers of userId, side 1: the users userId follows
    private Reply followList(User me, int userId, int side) throws JSONException {
        if (!s.users.containsKey(userId)) {
            return result("invalid-information");
        }
        JSONArray users = new JSONArray();
        for (int[] f : s.follows) {
            if (f[1 - side] == userId) {
                users.put(s.userJson(s.users.get(f[side]), me));
            }
        }
        JSONObject o = ok();
        o.put("users", users);
        return Reply.json(o);
    }

    // ---- conversations and records

    private Reply uploadRecord(User me, Map<String, String> p, Map<String, byte[]> files)
            throws JSONException, IOException {
        byte[] audio = file(files);
        if (audio == null) {
            return result("invalid-information");
        }
        int duration = toInt(p.get("duration"), 0);
        if (str(p, "conversation_id").equals("-1")) {
            User partner;
            if (!str(p, "partner_id").isEmpty()) {
                partner = s.users.get(id(p, "partner_id"));
                if (partner == null || partner.id == me.id || !partner.active) {
                    return result("invalid-information");
                }
                if (s.blockedBetween(me.id, partner.id)) {
                    return result("no-available-partners");
                }
            } else {
                partner = s.randomPartner(me);
                if (partner == null) {
                    return result("no-available-partners");
                }
            }
            Conversation c = s.openConversation(me, partner);
            Record r = s.addRecord(c, me, duration, audio);
            JSONObject o = ok();
            o.put("partner", s.userJson(partner, me));
            o.put("record", s.recordJson(r));
            return Reply.json(o);
        }
        Conversation c = s.conversations.get(id(p, "conversation_id"));
        if (c == null || !c.has(me.id)) {
            return result("invalid-information");
        }
        if (!c.blockedBy.isEmpty()) {
            return result("conversation-blocked");
        }
        JSONObject o = ok();
        o.put("record", s.recordJson(s.addRecord(c, me, duration, audio)));
        return Reply.json(o);
    }

    private Conversation myConversation(User me, Map<String, String> p) {
        Conversation c = s.conversations.get(id(p, "conversation_id"));
        return c != null && c.has(me.id) ? c : null;
    }

    private Record myRecord(User me, Map<String, String> p) {
        Record r = s.records.get(id(p, "record_id"));
        return r != null && s.conversations.get(r.conversationId).has(me.id) ? r : null;
    }

    private Reply enteredConversation(User me, Map<String, String> p) throws JSONException {
        Conversation c = myConversation(me, p);
        if (c == null) {
            return result("invalid-information");
        }
        for (Record r : s.recordsOf(c)) {
            if (r.userId != me.id) {
                r.seen = true;
            }
        }
        User partner = s.users.get(c.other(me.id));
        JSONObject partnerJson = new JSONObject();
        partnerJson.put("is_online", partner.online ? "1" : "0");
        partnerJson.put("last_seen_date", partner.lastSeen);
        partnerJson.put("is_recording", partner.recordingWith == me.id ? "1" : "0");
        JSONObject o = ok();
        o.put("partner", partnerJson);
        return Reply.json(o);
    }

    private Reply heardRecord(User me, Map<String, String> p) throws JSONException {
        Record r = myRecord(me, p);
        if (r == null) {
            return result("invalid-information");
        }
        if (r.userId != me.id) {
            r.seen = true;
            r.heard = true;
        }
        return result("successful");
    }

    private Reply toggleHighlight(User me, Map<String, String> p) throws JSONException {
        Record r = myRecord(me, p);
        if (r == null) {
            return result("invalid-information");
        }
        r.highlighted = !r.highlighted;
        JSONObject o = ok();
        o.put("records", new JSONArray().put(s.recordJson(r)));
        return Reply.json(o);
    }

    private Reply reportRecord(User me, Map<String, String> p) throws JSONException {
        Record r = myRecord(me, p);
        if (r == null) {
            return result("invalid-information");
        }
        return result(r.reporters.add(me.id) ? "successful" : "already-reported");
    }

    private Reply block(User me, Map<String, String> p, boolean block) throws JSONException {
        Conversation c = myConversation(me, p);
        if (c == null) {
            return result("invalid-information");
        }
        if (block) {
            c.blockedBy.add(me.id);
        } else {
            c.blockedBy.remove(me.id);
        }
        return result("successful");
    }

    private Reply blockedConversations(User me) throws JSONException {
        JSONArray list = new JSONArray();
        for (Conversation c : s.conversationsOf(me.id)) {
            if (c.blockedBy.contains(me.id)) {
                User partner = s.users.get(c.other(me.id));
                JSONObject o = new JSONObject();
                o.put("blocked_conversation", s.conversationJson(c, me));
                o.put("blocked_nickname", partner.nickname);
                o.put("partner_profile_image", partner.picture);
                list.put(o);
            }
        }
        JSONObject o = ok();
        o.put("blocked_conversations", list);
        return Reply.json(o);
    }

    private Reply downloadRecord(User me, Map<String, String> p) throws IOException {
        Record r = myRecord(me, p);
        if (r == null) {
            return Reply.text(404, "No such record");
        }
        return Reply.bytes("audio/mp4", Files.readAllBytes(r.file.toPath()));
    }

    private Reply presence(User me, boolean online) throws JSONException {
        me.online = online;
        if (!online) {
            me.lastSeen = Store.now();
            me.recordingWith = 0;
        }
        return result("successful");
    }

    private Reply recordingState(User me, Map<String, String> p) throws JSONException {
        me.recordingWith = str(p, "is_recording").equals("1") ? id(p, "partner_user_id") : 0;
        return result("successful");
    }

    private Reply allUpdates(User me, Map<String, String> p) throws JSONException {
        Set<Integer> known = ids(p.get("record_ids"));
        JSONArray conversations = new JSONArray();
        JSONArray records = new JSONArray();
        for (Conversation c : s.conversationsOf(me.id)) {
            conversations.put(s.conversationJson(c, me));
            for (Record r : s.recordsOf(c)) {
                if (!known.contains(r.id)) {
                    records.put(s.recordJson(r));
                }
            }
        }
        JSONObject o = ok();
        o.put("conversations", conversations);
        o.put("records", records);
        return Reply.json(o);
    }

    private Reply newRecords(User me, Map<String, String> p) throws JSONException {
        Conversation c = myConversation(me, p);
        if (c == null) {
            return result("invalid-information");
        }
        Set<Integer> known = ids(p.get("record_ids"));
        JSONArray records = new JSONArray();
        for (Record r : s.recordsOf(c)) {
            if (!known.contains(r.id)) {
                records.put(s.recordJson(r));
            }
        }
        JSONObject o = ok();
        o.put("records", records);
        return Reply.json(o);
    }

    private Reply recentNotifications(User me) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = s.notifications.size() - 1; i >= 0; i--) {
            Notification n = s.notifications.get(i);
            if (n.receiver == me.id) {
                JSONObject o = new JSONObject();
                o.put("performer_user_id", String.valueOf(n.performer));
                o.put("notification_data", n.text);
                o.put("receiver_user_id", String.valueOf(n.receiver));
                list.put(o);
            }
        }
        JSONObject o = ok();
        o.put("notifications", list);
        return Reply.json(o);
    }

    // ---- tones

    private Reply postTone(User me, Map<String, String> p, Map<String, byte[]> files)
            throws JSONException, IOException {
        byte[] audio = file(files);
        if (audio == null) {
            return result("invalid-information");
        }
        String parentId = str(p, "parent_id").trim();
        Tone parent = null;
        if (!parentId.isEmpty() && !parentId.equals("-1") && !parentId.equals("0")) {
            parent = s.tones.get(toInt(parentId, 0));
            if (parent == null) {
                return result("invalid-information");
            }
        }
        Tone t = new Tone();
        t.id = s.newId();
        t.userId = me.id;
        t.duration = toInt(p.get("duration"), 0);
        t.label = str(p, "label");
        t.date = Store.now();
        t.lastDate = t.date;
        t.order = s.nextOrder();
        t.file = s.save("tones/tone_" + t.id + ".m4a", audio);
        if (parent == null) {
            t.rootId = t.id;
            String hashtag = Store.hashtagName(p.get("hashtag"));
            if (!hashtag.isEmpty()) {
                s.addHashtag(t, hashtag);
            }
        } else {
            t.parentId = parent.id;
            t.rootId = parent.rootId;
            Tone root = s.tones.get(t.rootId);
            root.responds++;
            root.lastDate = t.date;
            root.order = s.nextOrder();
            s.notify(me, parent.userId, me.nickname + " responded to your tone");
        }
        s.tones.put(t.id, t);
        JSONObject o = ok();
        o.put("tone", s.toneJson(t, me));
        return Reply.json(o);
    }

    private Reply tonesReply(List<Tone> tones, User me, int limit) throws JSONException {
        JSONObject o = ok();
        o.put("tones", s.tonesJson(tones.subList(0, Math.min(limit, tones.size())), me));
        return Reply.json(o);
    }

    private Reply featuredHashtags() throws JSONException {
        final List<String> keys = new ArrayList<String>(s.hashtagNames.keySet());
        final java.util.HashMap<String, List<Tone>> tones = new java.util.HashMap<String, List<Tone>>();
        for (String key : keys) {
            tones.put(key, s.rootTones(0, key));
        }
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return tones.get(b).size() - tones.get(a).size();
            }
        });
        JSONArray list = new JSONArray();
        for (String key : keys.subList(0, Math.min(10, keys.size()))) {
            if (tones.get(key).isEmpty()) {
                continue;
            }
            Tone newest = tones.get(key).get(0);
            for (Tone t : tones.get(key)) {
                if (t.id > newest.id) {
                    newest = t;
                }
            }
            JSONObject o = new JSONObject();
            o.put("hashtag_id", String.valueOf(s.hashtagIds.get(key)));
            o.put("hashtag_name", s.hashtagNames.get(key));
            o.put("hashtag_image", s.users.get(newest.userId).picture);
            o.put("tones_count", String.valueOf(tones.get(key).size()));
            list.put(o);
        }
        JSONObject o = ok();
        o.put("featured_hashtags", list);
        return Reply.json(o);
    }

    private Reply tonesTree(User me, Map<String, String> p) throws JSONException {
        Tone tone = s.tones.get(id(p, "tone_id"));
        if (tone == null) {
            return result("invalid-information");
        }
        Set<Integer> tree = new HashSet<Integer>();
        List<Tone> list = new ArrayList<Tone>();
        tree.add(tone.id);
        list.add(tone);
        for (Tone t : s.tones.values()) {
            if (tree.contains(t.parentId)) {
                tree.add(t.id);
                list.add(t);
            }
        }
        JSONObject o = ok();
        o.put("tones", s.tonesJson(list, me));
        return Reply.json(o);
    }

    private Reply downloadTone(Map<String, String> p) throws IOException {
        Tone t = s.tones.get(id(p, "tone_id"));
        if (t == null) {
            return Reply.text(404, "No such tone");
        }
        return Reply.bytes("audio/mp4", Files.readAllBytes(t.file.toPath()));
    }

    private Reply hearTone(User me, Map<String, String> p) throws JSONException {
        Tone t = s.tones.get(id(p, "tone_id"));
        if (t == null) {
            return result("invalid-information");
        }
        t.plays++;
        t.heard.add(me.id);
        JSONObject o = ok();
        o.put("tone", s.toneJson(t, me));
        return Reply.json(o);
    }

    private Reply like(User me, Map<String, String> p, boolean like) throws JSONException {
        Tone t = s.tones.get(id(p, "tone_id"));
        if (t == null) {
            return result("invalid-information");
        }
        if (like) {
            if (!t.likes.add(me.id)) {
                return result("already-liked");
            }
            s.notify(me, t.userId, me.nickname + " liked your tone");
        } else if (!t.likes.remove(me.id)) {
            return result("not-liked");
        }
        JSONObject o = ok();
        o.put("tone", s.toneJson(t, me));
        return Reply.json(o);
    }

    private Reply likers(User me, Map<String, String> p) throws JSONException {
        Tone t = s.tones.get(id(p, "tone_id"));
        if (t == null) {
            return result("invalid-information");
        }
        JSONArray users = new JSONArray();
        for (int userId : t.likes) {
            users.put(s.userJson(s.users.get(userId), me));
        }
        JSONObject o = ok();
        o.put("users", users);
        return Reply.json(o);
    }

    private Reply addHashtag(User me, Map<String, String> p) throws JSONException {
        Tone t = s.tones.get(id(p, "tone_id"));
        String name = Store.hashtagName(p.get("hashtag"));
        if (t == null || t.userId != me.id || name.isEmpty()) {
            return result("invalid-information");
        }
        if (s.hasHashtag(t, name)) {
            return result("hashtag-already-added");
        }
        s.addHashtag(t, name);
        return result("successful");
    }

    // ---- helpers

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", "successful");
    }

    private static Reply result(String result) throws JSONException {
        return Reply.json(new JSONObject().put("result", result));
    }

    private static String str(Map<String, String> p, String name) {
        String value = p.get(name);
        return value == null ? "" : value;
    }

    private static int toInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static int id(Map<String, String> p, String name) {
        return toInt(p.get(name), 0);
    }

    // "3,5,8" or "-1" (none)
    private static Set<Integer> ids(String list) {
        Set<Integer> set = new HashSet<Integer>();
        if (list != null) {
            for (String id : list.split(",")) {
                set.add(toInt(id, -1));
            }
        }
        return set;
    }

    // the part named "file", else the first file part
    private static byte[] file(Map<String, byte[]> files) {
        if (files.containsKey("file")) {
            return files.get("file");
        }
        return files.isEmpty() ? null : files.values().iterator().next();
    }

    private static boolean isPng(byte[] data) {
        return data.length > 4 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
    }
}
