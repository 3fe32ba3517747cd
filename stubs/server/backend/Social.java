// Stands in for the app's backend: contact sync and matching, feed, introductions, matches,
// points, block and mute.
package backend;

import static backend.Backend.fail;
import static backend.Backend.o;
import static backend.Backend.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import backend.Backend.Req;
import backend.Model.Contact;
import backend.Model.Intro;
import backend.Model.Party;
import backend.Model.User;

final class Social {
    private static final int PAGE = 10;
    private final Backend b;

    Social(Backend b) {
        this.b = b;
    }

    // ---- contacts ----

    /** Reads the uploaded contacts file (B.md format) into the user's contacts; false if absent or unreadable. */
    boolean syncFile(User u, String key) {
        byte[] data = key == null ? null : b.objects.get(key);
        if (data == null) {
            return false;
        }
        JsonObject contacts;
        try {
            contacts = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("contacts");
        } catch (RuntimeException e) {
            return false;
        }
        if (contacts == null) {
            return false;
        }
        u.contacts.clear();
        for (String list : new String[]{"add", "update"}) {
            for (JsonElement e : array(contacts, list)) {
                JsonObject o = e.getAsJsonObject();
                Contact c = new Contact();
                c.id = bare(u, text(o, "identifier"));
                c.first = text(o, "first_name");
                c.last = text(o, "last_name");
                for (JsonElement p : array(o, "phone")) {
                    c.phones.add(Backend.phone(p.getAsString()));
                }
                for (JsonElement m : array(o, "email")) {
                    c.emails.add(m.getAsString().trim());
                }
                u.contacts.put(c.id, c);
            }
        }
        for (JsonElement e : array(contacts, "delete")) {
            u.contacts.remove(bare(u, text(e.getAsJsonObject(), "identifier")));
        }
        u.contactSync = true;
        return true;
    }

    /** The registered user (not the owner) this contact's phones or emails belong to, or null. */
    User contactUser(User owner, Contact c) {
        for (String p : c.phones) {
            User u = b.byPhone(p);
            if (u != null && u != owner) {
                return u;
            }
        }
        for (String m : c.emails) {
            User u = b.byVerifiedEmail(m);
            if (u != null && u != owner) {
                return u;
            }
        }
        return null;
    }

    /** The viewer's phone-book id for this user, or "". */
    String contactId(User viewer, User u) {
        for (Contact c : viewer.contacts.values()) {
            if (u != null && contactUser(viewer, c) == u) {
                return c.id;
            }
        }
        return "";
    }

    private String prefixed(User viewer, User u) {
        String id = contactId(viewer, u);
        return id.isEmpty() ? "" : viewer.id + "_" + id;
    }

    Object manualSync(Req r) {
        if (!syncFile(r.user, r.p("contact_s3_key"))) {
            return fail("The contacts file " + r.p("contact_s3_key") + " was not found.");
        }
        return ok("Your contacts have been synced.");
    }

    Object introzeUsers(Req r) {
        User v = r.user;
        List<Object> data = new ArrayList<>();
        for (Contact c : v.contacts.values()) {
            User u = contactUser(v, c);
            if (u != null) {
                data.add(o("identifier", v.id + "_" + c.id, "introze_user_id", u.id, "matched", matched(v.id, u.id) ? 1 : 0,
                        "is_block", v.blocked.contains(u.id), "is_mute", v.muted.contains(u.id), "file_url", u.image,
                        "fb_id", u.fbId.isEmpty() ? "0" : u.fbId, "chat_id", u.chatId));
            }
        }
        return o("success", true, "result", "success", "is_contact_sync", v.contactSync, "data", data);
    }

    Object userDetail(Req r) {
        User v = r.user, u = b.user(r.seg(1));
        if (u == null) {
            return fail("User not found.");
        }
        return o("success", true, "data", o("id", u.id, "identifier", u == v ? "" : prefixed(v, u),
                "first_name", u.first, "last_name", u.last, "email", u.email, "user_image", u.image, "fb_id", u.fbId,
                "user_chat_id", u.chatId, "matched", matched(v.id, u.id) ? 1 : 0, "mobile", u.mobileVerified ? u.mobile : "",
                "feed", Accounts.feed(u), "profile_points", b.accounts.points(u.id),
                "is_block", v.blocked.contains(u.id), "is_mute", v.muted.contains(u.id)));
    }

    // ---- "introduce me to" texts and the feed ----

    Object addFeed(Req r) {
        int type = r.num("feed_type");
        if (type < 1 || type > 4) {
            return fail("Unknown feed type.");
        }
        setFeed(r.user, type, r.form.getOrDefault("feed_status", ""));
        return ok("Your status has been saved.");
    }

    /** JSON body {"user_id":id,"feeds":[{"feed_type":1..4,"feed_status":"text"}]}. */
    Object addFeeds(Req r) {
        JsonObject body = r.json != null && r.json.isJsonObject() ? r.json.getAsJsonObject() : new JsonObject();
        if (!body.has("user_id") || body.get("user_id").getAsInt() != r.user.id) {
            return fail("These statuses are not yours.");
        }
        JsonArray feeds = array(body, "feeds");
        for (JsonElement e : feeds) {
            int type = e.getAsJsonObject().has("feed_type") ? e.getAsJsonObject().get("feed_type").getAsInt() : 0;
            if (type < 1 || type > 4) {
                return fail("Unknown feed type.");
            }
        }
        for (JsonElement e : feeds) {
            setFeed(r.user, e.getAsJsonObject().get("feed_type").getAsInt(), text(e.getAsJsonObject(), "feed_status"));
        }
        return ok("Your statuses have been saved.");
    }

    private void setFeed(User u, int type, String text) {
        u.feed[type - 1] = text.trim();
        u.feedTime[type - 1] = b.now();
    }

    /** The viewer's own texts and those of the users in their contacts, newest first; search and page (10 a page). */
    Object feeds(Req r) {
        User v = r.user;
        Set<User> people = new LinkedHashSet<>();
        people.add(v);
        for (Contact c : v.contacts.values()) {
            User u = contactUser(v, c);
            if (u != null && !v.blocked.contains(u.id) && !v.muted.contains(u.id) && !u.blocked.contains(v.id)) {
                people.add(u);
            }
        }
        List<Object[]> posts = new ArrayList<>();
        String search = r.p("search").toLowerCase();
        for (User u : people) {
            for (int t = 0; t < 4; t++) {
                String all = (u.first + " " + u.last + " " + u.feed[t]).toLowerCase();
                if (!u.feed[t].isEmpty() && all.contains(search)) {
                    posts.add(new Object[]{u, t + 1, u.feedTime[t]});
                }
            }
        }
        posts.sort(Comparator.comparingLong(p -> -(Long) p[2]));
        List<Object> items = new ArrayList<>();
        for (Object[] p : page(posts, Math.max(0, r.num("page")))) {
            User u = (User) p[0];
            int t = (Integer) p[1];
            items.add(o("user_id", u.id, "first_name", u.first, "last_name", u.last, "status_message", u.feed[t - 1],
                    "posted_on", Backend.date((Long) p[2]), "intro_type", t, "image_url", u.image, "fb_id", u.fbId,
                    "identifier", u == v ? "" : prefixed(v, u), "mobile", u.mobileVerified && u != v ? u.mobile : ""));
        }
        return o("success", true, "feeds", items);
    }

    // ---- introductions ----

    Object createIntroze(Req r) {
        User v = r.user;
        Intro i = new Intro();
        String error = party(r, 1, i.p1);
        error = error != null ? error : party(r, 2, i.p2);
        if (error != null) {
            return fail(error);
        }
        if (i.p1.userId == v.id || i.p2.userId == v.id) {
            return fail("You cannot introduce yourself.");
        }
        if (i.p1.userId != 0 ? i.p1.userId == i.p2.userId
                : !i.p1.contactId.isEmpty() && i.p1.contactId.equals(i.p2.contactId)) {
            return fail("Please choose two different people.");
        }
        if (r.p("reason").isEmpty()) {
            return fail("Please tell them why they should meet.");
        }
        i.id = b.nextId++;
        i.by = v.id;
        i.type = Math.max(0, Math.min(4, r.num("relation_type")));
        i.reason = r.p("reason");
        i.created = b.now();
        b.intros.add(i);
        String names = name(i.p1) + " and " + name(i.p2);
        addPoints(i, 10, "You introduced " + names + ".");
        return ok("We will let " + names + " know about your introduction.");
    }

    /** Side k of create_introze: user_id_k, or contact_id_k ("<user_id>_<phone-book id>") with email_k/phone_k. */
    private String party(Req r, int k, Party p) {
        if (!r.p("user_id_" + k).isEmpty()) {
            User u = b.user(r.num("user_id_" + k));
            if (u == null) {
                return "This person is not an Introze user any more.";
            }
            p.userId = u.id;
            return null;
        }
        p.contactId = r.p("contact_id_" + k);
        p.email = r.p("email_" + k);
        p.phone = r.p("phone_" + k);
        Contact c = r.user.contacts.get(bare(r.user, p.contactId));
        if (c != null) {
            p.first = c.first;
            p.last = c.last;
        }
        if (p.email.isEmpty() && p.phone.isEmpty()) {
            return "Please choose how to reach " + (c == null ? "each person" : name(p)) + ".";
        }
        if (c == null) {
            p.first = p.email.isEmpty() ? p.phone : p.email;
        }
        resolve(p);
        return null;
    }

    /** The party's user id, linking a contact to the user who has since registered with its email or phone. */
    int resolve(Party p) {
        if (p.userId == 0) {
            User u = p.email.isEmpty() ? null : b.byVerifiedEmail(p.email);
            u = u != null || p.phone.isEmpty() ? u : b.byPhone(p.phone);
            p.userId = u == null ? 0 : u.id;
        }
        return p.userId;
    }

    private String name(Party p) {
        User u = b.user(resolve(p));
        return u != null ? u.name() : (p.first + " " + p.last).trim();
    }

    /** 0 pending, 1 both accepted, 2/3 person 1/2 accepted, 4/5 person 1/2 rejected, 6 both rejected. */
    static int status(Intro i) {
        int s1 = i.p1.status, s2 = i.p2.status;
        return s1 == 1 && s2 == 1 ? 1 : s1 == 2 && s2 == 2 ? 6 : s1 == 2 ? 4 : s2 == 2 ? 5 : s1 == 1 ? 2 : s2 == 1 ? 3 : 0;
    }

    private int side(Intro i, int userId) {
        return resolve(i.p1) == userId ? 1 : resolve(i.p2) == userId ? 2 : 0;
    }

    boolean matched(int a, int c) {
        for (Intro i : b.intros) {
            if (status(i) == 1 && side(i, a) != 0 && side(i, c) != 0 && a != c) {
                return true;
            }
        }
        return false;
    }

    private Intro intro(int id) {
        for (Intro i : b.intros) {
            if (i.id == id) {
                return i;
            }
        }
        return null;
    }

    private List<Intro> mine(User v, boolean matchedOnly) {
        List<Intro> list = new ArrayList<>();
        for (int n = b.intros.size() - 1; n >= 0; n--) {
            Intro i = b.intros.get(n);
            if (side(i, v.id) != 0 && (!matchedOnly || status(i) == 1)) {
                list.add(i);
            }
        }
        if (matchedOnly) {
            list.sort(Comparator.comparingLong(i -> -i.matched));
        }
        return list;
    }

    /** The fields about the other person, the introducer and the state, as the viewer sees an introduction. */
    private Map<String, Object> seen(User v, Intro i) {
        int k = side(i, v.id);
        Party other = k == 1 ? i.p2 : i.p1;
        User rel = b.user(resolve(other)), by = b.user(i.by);
        return o("rel_id", i.id, "relation_type", i.type, "reason", i.reason, "accepted_status", status(i), "person", k,
                "user_1_status", i.p1.status, "user_2_status", i.p2.status, "created_on", Backend.date(i.created),
                "by_user_id", by.id, "userBy_first_name", by.first, "userBy_last_name", by.last,
                "by_user_image", by.image, "by_fb_id", by.fbId, "by_identifier", contactId(v, by),
                "rel_user_id", rel == null ? 0 : rel.id,
                "rel_user_first_name", rel == null ? other.first : rel.first, "rel_user_last_name", rel == null ? other.last : rel.last,
                "rel_user_image", rel == null ? "" : rel.image, "rel_fb_id", rel == null ? "" : rel.fbId,
                "rel_identifier", rel == null ? "" : contactId(v, rel), "rel_chat_id", rel == null ? 0 : rel.chatId);
    }

    Object forYou(Req r) {
        List<Object> list = new ArrayList<>();
        for (Intro i : mine(r.user, false)) {
            list.add(seen(r.user, i));
        }
        return list.isEmpty() ? o("success", true, "result", "success", "message", "No one has introduced you yet.")
                : o("success", true, "result", "success", "invitations", list);
    }

    Object forYouDetails(Req r) {
        Intro i = intro(r.seg(1));
        if (i == null || side(i, r.user.id) == 0) {
            return fail("Introduction not found.");
        }
        Map<String, Object> d = seen(r.user, i);
        User rel = b.user(resolve(side(i, r.user.id) == 1 ? i.p2 : i.p1));
        boolean open = status(i) == 1 && rel != null;
        List<Object> emails = new ArrayList<>();
        for (Model.Email e : open ? rel.emails : new ArrayList<Model.Email>()) {
            emails.add(o("id", e.id, "email", e.email, "is_verified", e.verified));
        }
        d.put("rel_user_mobile", open && rel.mobileVerified ? rel.mobile : "");
        d.put("rel_user_email", emails);
        d.put("cur_user_first_name", r.user.first);
        d.put("cur_user_last_name", r.user.last);
        d.put("cur_user_image", r.user.image);
        d.put("cur_fb_id", r.user.fbId);
        return o("success", true, "invitation_detail", d);
    }

    /** accept_introze (1) or reject_introze (2) by the signed-in side; both accepting makes a match. */
    Object respond(Req r, int answer) {
        Intro i = intro(r.seg(1));
        int k = i == null ? 0 : side(i, r.user.id);
        if (k == 0) {
            return fail("Introduction not found.");
        }
        if (status(i) == 1) {
            return answer == 1 ? o("success", true, "result", "success", "accepted_status", 1, "message", "You are already matched.")
                    : fail("You are already matched.");
        }
        (k == 1 ? i.p1 : i.p2).status = answer;
        String message = answer == 1 ? "You accepted the introduction." : "You declined the introduction.";
        if (status(i) == 1) {
            i.matched = b.now();
            addPoints(i, 50, name(i.p1) + " and " + name(i.p2) + " matched.");
            message = "It's a match! You can now chat with " + name(k == 1 ? i.p2 : i.p1) + ".";
        }
        return o("success", true, "result", "success", "accepted_status", status(i), "message", message);
    }

    Object byYou(Req r) {
        User v = r.user;
        List<Object> list = new ArrayList<>();
        for (int n = b.intros.size() - 1; n >= 0; n--) {
            Intro i = b.intros.get(n);
            if (i.by == v.id) {
                User u1 = b.user(resolve(i.p1)), u2 = b.user(resolve(i.p2));
                list.add(o("rel_id", i.id, "relation_type", i.type, "accepted_status", status(i), "reason", i.reason,
                        "user_1_status", i.p1.status, "user_2_status", i.p2.status,
                        "by_first_name", v.first, "by_last_name", v.last, "by_user_image", v.image,
                        "user1_first_name", u1 == null ? i.p1.first : u1.first, "user1_last_name", u1 == null ? i.p1.last : u1.last,
                        "user2_first_name", u2 == null ? i.p2.first : u2.first, "user2_last_name", u2 == null ? i.p2.last : u2.last,
                        "user_image_1", u1 == null ? "" : u1.image, "user_image_2", u2 == null ? "" : u2.image,
                        "fb_id_1", u1 == null ? "" : u1.fbId, "fb_id_2", u2 == null ? "" : u2.fbId,
                        "identifier_1", u1 == null ? i.p1.contactId : prefixed(v, u1),
                        "identifier_2", u2 == null ? i.p2.contactId : prefixed(v, u2)));
            }
        }
        return list.isEmpty() ? o("success", true, "result", "success", "fb_id", v.fbId, "message", "You have not introduced anyone yet.")
                : o("success", true, "result", "success", "fb_id", v.fbId, "invitations", list);
    }

    Object forYouCount(Req r) {
        int n = 0;
        for (Intro i : mine(r.user, false)) {
            n += (side(i, r.user.id) == 1 ? i.p1 : i.p2).status == 0 ? 1 : 0;
        }
        return o("success", true, "result", "success", "unread_count", n);
    }

    Object byYouCount(Req r) {
        int n = 0;
        for (Intro i : b.intros) {
            n += i.by == r.user.id && i.matched > 0 && !i.byRead ? 1 : 0;
        }
        return o("success", true, "result", "success", "unread_count", n);
    }

    Object markReadBy(Req r) {
        Intro i = intro(r.num("rel_id"));
        if (i == null || i.by != r.user.id) {
            return fail("Introduction not found.");
        }
        i.byRead = true;
        return ok("Marked as read.");
    }

    // ---- matches ----

    Object newMatch(Req r) {
        User v = r.user;
        List<Object> list = new ArrayList<>();
        for (Intro i : mine(v, true)) {
            int k = side(i, v.id);
            Party me = k == 1 ? i.p1 : i.p2;
            User rel = b.user(resolve(k == 1 ? i.p2 : i.p1)), by = b.user(i.by);
            User u1 = b.user(i.p1.userId), u2 = b.user(i.p2.userId);
            list.add(o("rel_id", i.id, "rel_user_id", rel.id, "rel_first_name", rel.first, "rel_last_name", rel.last,
                    "rel_user_image", rel.image, "rel_fb_id", rel.fbId, "rel_chat_id", rel.chatId,
                    "rel_identifier", contactId(v, rel), "by_user_id", by.id, "by_first_name", by.first,
                    "by_last_name", by.last, "by_user_image", by.image, "by_fb_id", by.fbId,
                    "by_identifier", contactId(v, by), "relation_type", i.type, "reason", i.reason,
                    "created_on", Backend.date(i.matched), "read_flag", me.matchRead ? 1 : 0,
                    "user1_chat_id", u1.chatId, "user2_chat_id", u2.chatId));
        }
        return o("success", true, "result", "success", "new_match", list);
    }

    Object markRead(Req r) {
        Intro i = intro(r.num("rel_id"));
        int k = i == null ? 0 : side(i, r.user.id);
        if (k == 0 || status(i) != 1) {
            return fail("Match not found.");
        }
        (k == 1 ? i.p1 : i.p2).matchRead = true;
        return ok("Marked as read.");
    }

    // ---- points ----

    private void addPoints(Intro i, int amount, String message) {
        Model.Point p = new Model.Point();
        User first = b.user(resolve(i.p1));
        p.earner = i.by;
        p.points = amount;
        p.forUsers = new int[]{resolve(i.p1), resolve(i.p2)};
        p.first = first == null ? i.p1.first : first.first;
        p.last = first == null ? i.p1.last : first.last;
        p.image = first == null ? "" : first.image;
        p.message = message;
        b.points.add(p);
    }

    /** point/page/n: points the viewer earned; pointFrom/page/n: points others earned introducing the viewer. */
    Object points(Req r, boolean forMe) {
        List<Model.Point> rows = new ArrayList<>();
        for (int n = b.points.size() - 1; n >= 0; n--) {
            Model.Point p = b.points.get(n);
            boolean forUser = p.forUsers[0] == r.user.id || p.forUsers[1] == r.user.id;
            if (forMe ? forUser : p.earner == r.user.id) {
                rows.add(p);
            }
        }
        List<Object> items = new ArrayList<>();
        for (Model.Point p : page(rows, Math.max(0, r.seg(2)))) {
            User by = b.user(p.earner);
            items.add(forMe ? o("first_name", by.first, "last_name", by.last, "image", by.image, "message", p.message, "points", p.points)
                    : o("first_name", p.first, "last_name", p.last, "image", p.image, "message", p.message, "points", p.points));
        }
        return o("success", true, "result", "success", "points", items);
    }

    // ---- block and mute ----

    Object block(Req r, boolean isBlock, boolean on) {
        User u = b.user(r.seg(1));
        if (u == null || u == r.user) {
            return fail("User not found.");
        }
        Set<Integer> set = isBlock ? r.user.blocked : r.user.muted;
        if (on) {
            set.add(u.id);
        } else {
            set.remove(u.id);
        }
        return ok(u.name() + " has been " + (on ? "" : "un") + (isBlock ? "blocked." : "muted."));
    }

    Object blockList(Req r, boolean isBlock) {
        List<Object> data = new ArrayList<>();
        for (int id : isBlock ? r.user.blocked : r.user.muted) {
            User u = b.user(id);
            data.add(o("id", u.id, "first_name", u.first, "last_name", u.last));
        }
        return o("success", true, "result", "success", "data", data);
    }

    // ---- helpers ----

    private static <T> List<T> page(List<T> all, int page) {
        int from = Math.min(all.size(), page * PAGE);
        return all.subList(from, Math.min(all.size(), from + PAGE));
    }

    private static String bare(User u, String identifier) {
        return identifier.startsWith(u.id + "_") ? identifier.substring((u.id + "_").length()) : identifier;
    }

    private static JsonArray array(JsonObject o, String name) {
        return o.has(name) && o.get(name).isJsonArray() ? o.getAsJsonArray(name) : new JsonArray();
    }

    private static String text(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString().trim() : "";
    }
}
