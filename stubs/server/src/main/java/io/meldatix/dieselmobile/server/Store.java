/*
 * In-memory state of the stand-in forum server (see ForumServer): users, forums, topics, posts, uploads,
 * mail, payments, pending sign-ups and codes, seeded from seed.json, plus the JSON views of them in the
 * shapes the app's models read. Callers hold the Store's lock.
 */
package io.meldatix.dieselmobile.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import static io.meldatix.dieselmobile.server.ForumServer.map;

/**
 * Keeps all state in memory only: load() clears everything and rebuilds it from the bundled
 * seed.json, so changes made through the API are gone after the next load or a restart. Seeded
 * dates are moved forward by the gap between the seed's "now" and the current clock, so they stay
 * recent.
 */
public class Store {
    static final long DAY = 24L * 3600 * 1000;
    static final ZoneOffset ZONE = ZoneOffset.ofHours(6);
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    static final SecureRandom RANDOM = new SecureRandom();

    public static final class User {
        public int id;
        public String username, password, email, mobile, group, avatar = "";
        public boolean moderator;
        public double balance;
        public int account;
        public String pushToken = "";
        public final Set<Integer> forumSubs = new LinkedHashSet<>();
        public final Set<Integer> topicSubs = new LinkedHashSet<>();
        public final Map<String, Boolean> notify = new LinkedHashMap<>();

        User() {
            for (String key : new String[]{"own_topics", "subscribed_topics", "subscribed_forums",
                    "mail_messages", "service_notification", "payment_notification"}) notify.put(key, true);
        }
    }

    public static final class Forum {
        public int id, section, parent, position;
        public String title, redirect = "";
        public boolean premoderation;
        public final List<JsonObject> fields = new ArrayList<>();
        public final List<Integer> children = new ArrayList<>();
    }

    public static final class Topic {
        public int id, forum, author, views;
        public String title;
        public long created;
        public boolean important, approved = true, closed;
        public final List<Post> posts = new ArrayList<>();
        public boolean upActive;
        public String upTime = "";
        public long highlightUntil, pinUntil;
    }

    public static final class Post {
        public int id, topic, author;
        public long date;
        public String message;
        public boolean approved = true;
        public final Map<Integer, String> fields = new TreeMap<>();
    }

    public static final class Announce {
        public int id, author;
        public String title, message;
        public long date;
        public final List<Integer> forums = new ArrayList<>();
    }

    public static final class Upload {
        public int id, owner, post;
        public String filename, name, type;
        public byte[] data;
        public boolean avatar;
    }

    public static final class Warning {
        public int id, user, moderator, reasonId, points;
        public long date, expire;
        public String reason, note, quote;
    }

    public static final class Member {
        public int user;
        public boolean active = true, banned, unread, mute;
        public long readTime;
    }

    public static final class Conversation {
        public int id, owner;
        public String title;
        public final Map<Integer, Member> members = new LinkedHashMap<>();
        public final List<Message> messages = new ArrayList<>();
    }

    public static final class Message {
        public int id, author;
        public long date;
        public String content;
    }

    public static final class Payment {
        public int id, user;
        public String provider, status = "pending", reason, oid, rnd = "", otp = "", transaction = "";
        public double amount;
        public long created, done;
    }

    /** A sign-up, password change or number change waiting for its code. */
    public static final class Pending {
        public String kind, temp, code, username, password, mobile, email;
        public int user, smsSent, emailSent;
    }

    public static final class Report {
        public int post, user;
        public String content;
        public long date;
    }

    final ForumServer server;
    String base = "";
    String rules = "";
    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<String, Integer> tokens = new HashMap<>();
    public final Map<Integer, Forum> forums = new LinkedHashMap<>();
    public final Map<Integer, String> sections = new LinkedHashMap<>();
    public final Map<Integer, Topic> topics = new LinkedHashMap<>();
    public final Map<Integer, Post> posts = new HashMap<>();
    public final Map<Integer, Announce> announces = new LinkedHashMap<>();
    public final Map<Integer, Upload> uploads = new LinkedHashMap<>();
    public final List<Warning> warnings = new ArrayList<>();
    public final Map<Integer, Conversation> conversations = new LinkedHashMap<>();
    public final Map<Integer, Payment> payments = new LinkedHashMap<>();
    public final Map<String, Pending> pending = new HashMap<>();
    public final Map<String, String> codes = new HashMap<>();
    public final List<Report> reports = new ArrayList<>();
    public final List<Map<String, Object>> feedback = new ArrayList<>();
    private final Map<String, Integer> counters = new HashMap<>();

    Store(ForumServer server) {
        this.server = server;
    }

    // ---------------------------------------------------------------- seed

    synchronized void load(String baseUrl) {
        base = baseUrl;
        JsonObject seed;
        try (Reader in = new InputStreamReader(Store.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(in).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("seed.json missing or broken", e);
        }
        clear();
        long shift = System.currentTimeMillis() - parse(seed.get("now").getAsString());
        rules = s(seed, "rules");
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = i(o, "id");
            u.username = s(o, "username");
            u.password = s(o, "password");
            u.email = s(o, "email");
            u.mobile = normMobile(s(o, "mobile"));
            u.group = s(o, "group");
            u.moderator = o.has("moderator") && o.get("moderator").getAsBoolean();
            u.avatar = s(o, "avatar");
            // Personal account numbers are derived from the id, not issued: user 7 gets account
            // 100007.
            u.account = 100000 + u.id;
            users.put(u.id, u);
        }
        for (JsonElement e : seed.getAsJsonArray("uploads")) {
            JsonObject o = e.getAsJsonObject();
            Upload up = new Upload();
            up.id = i(o, "id");
            up.owner = i(o, "owner");
            up.filename = s(o, "filename");
            up.name = o.has("name") ? s(o, "name") : up.id + "_" + up.filename;
            up.type = "image/png";
            // Seeded attachments are single-colour PNGs generated from the seed's colour and size,
            // not stored image files.
            up.data = png(s(o, "color"), i(o, "width"), i(o, "height"));
            up.avatar = o.has("name");
            up.post = -1; // seeded files count as attached
            uploads.put(up.id, up);
        }
        int position = 0;
        for (JsonElement e : seed.getAsJsonArray("sections")) {
            JsonObject o = e.getAsJsonObject();
            sections.put(i(o, "id"), s(o, "title"));
            for (JsonElement f : o.getAsJsonArray("forums")) addForum(f.getAsJsonObject(), i(o, "id"), 0, ++position);
        }
        for (JsonElement e : seed.getAsJsonArray("topics")) {
            JsonObject o = e.getAsJsonObject();
            Topic t = new Topic();
            t.id = i(o, "id");
            t.forum = i(o, "forum");
            t.title = s(o, "title");
            t.author = i(o, "author");
            t.created = parse(s(o, "date")) + shift;
            t.views = i(o, "views");
            t.important = o.has("important") && o.get("important").getAsBoolean();
            for (JsonElement pe : o.getAsJsonArray("posts")) {
                JsonObject po = pe.getAsJsonObject();
                Post p = new Post();
                p.id = i(po, "id");
                p.topic = t.id;
                p.author = i(po, "author");
                p.date = parse(s(po, "date")) + shift;
                p.message = s(po, "message").replace("{base}", base);
                if (po.has("fields")) {
                    for (Map.Entry<String, JsonElement> fe : po.getAsJsonObject("fields").entrySet()) {
                        p.fields.put(Integer.parseInt(fe.getKey()), fe.getValue().getAsString());
                    }
                }
                t.posts.add(p);
                posts.put(p.id, p);
            }
            topics.put(t.id, t);
        }
        for (JsonElement e : seed.getAsJsonArray("announces")) {
            JsonObject o = e.getAsJsonObject();
            Announce a = new Announce();
            a.id = i(o, "id");
            a.title = s(o, "title");
            a.author = i(o, "author");
            a.date = parse(s(o, "date")) + shift;
            a.message = s(o, "message").replace("{base}", base);
            for (JsonElement f : o.getAsJsonArray("forums")) a.forums.add(f.getAsInt());
            announces.put(a.id, a);
        }
        for (JsonElement e : seed.getAsJsonArray("warnings")) {
            JsonObject o = e.getAsJsonObject();
            Warning w = new Warning();
            w.id = i(o, "id");
            w.user = i(o, "user");
            w.moderator = i(o, "moderator");
            w.date = parse(s(o, "date")) + shift;
            w.expire = parse(s(o, "expire_date")) + shift;
            w.reason = s(o, "reason");
            w.reasonId = i(o, "reason_id");
            w.note = s(o, "note");
            w.quote = s(o, "quote");
            w.points = i(o, "points");
            warnings.add(w);
        }
        for (JsonElement e : seed.getAsJsonArray("conversations")) {
            JsonObject o = e.getAsJsonObject();
            Conversation c = new Conversation();
            c.id = i(o, "id");
            c.title = s(o, "title");
            c.owner = i(o, "owner");
            for (JsonElement m : o.getAsJsonArray("members")) {
                Member member = new Member();
                member.user = m.getAsInt();
                // Every seeded member starts with the current time as the read time, whatever the
                // seeded message dates; only the seed's "unread" list marks a conversation as
                // unread.
                member.readTime = System.currentTimeMillis();
                c.members.put(member.user, member);
            }
            for (JsonElement m : o.getAsJsonArray("unread")) c.members.get(m.getAsInt()).unread = true;
            for (JsonElement m : o.getAsJsonArray("messages")) {
                JsonObject mo = m.getAsJsonObject();
                Message msg = new Message();
                msg.id = i(mo, "id");
                msg.author = i(mo, "author");
                msg.date = parse(s(mo, "date")) + shift;
                msg.content = s(mo, "content");
                c.messages.add(msg);
                bump("message", msg.id);
            }
            conversations.put(c.id, c);
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("subscriptions").entrySet()) {
            User u = users.get(Integer.parseInt(e.getKey()));
            JsonObject o = e.getValue().getAsJsonObject();
            for (JsonElement f : o.getAsJsonArray("forums")) u.forumSubs.add(f.getAsInt());
            for (JsonElement t : o.getAsJsonArray("topics")) u.topicSubs.add(t.getAsInt());
        }
        for (int id : users.keySet()) bump("user", id);
        for (int id : uploads.keySet()) bump("upload", id);
        for (int id : topics.keySet()) bump("topic", id);
        for (int id : posts.keySet()) bump("post", id);
        for (int id : conversations.keySet()) bump("conversation", id);
        for (Warning w : warnings) bump("warning", w.id);
    }

    private void addForum(JsonObject o, int section, int parent, int position) {
        Forum f = new Forum();
        f.id = i(o, "id");
        f.section = section;
        f.parent = parent;
        f.position = position;
        f.title = s(o, "title");
        f.redirect = s(o, "redirect_url").replace("{base}", base);
        f.premoderation = o.has("premoderation") && o.get("premoderation").getAsBoolean();
        if (o.has("fields")) for (JsonElement fe : o.getAsJsonArray("fields")) f.fields.add(fe.getAsJsonObject());
        forums.put(f.id, f);
        if (parent != 0) forums.get(parent).children.add(f.id);
        if (o.has("forums")) {
            int sub = 0;
            for (JsonElement c : o.getAsJsonArray("forums")) addForum(c.getAsJsonObject(), section, f.id, ++sub);
        }
    }

    private void clear() {
        users.clear();
        tokens.clear();
        forums.clear();
        sections.clear();
        topics.clear();
        posts.clear();
        announces.clear();
        uploads.clear();
        warnings.clear();
        conversations.clear();
        payments.clear();
        pending.clear();
        codes.clear();
        reports.clear();
        feedback.clear();
        counters.clear();
    }

    private static String s(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static int i(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    /** A solid placeholder picture for a seeded attachment (an RGB PNG, one colour). */
    private static byte[] png(String color, int w, int h) {
        int rgb = Integer.decode(color);
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---------------------------------------------------------------- helpers

    int next(String kind) {
        int n = counters.getOrDefault(kind, 0) + 1;
        counters.put(kind, n);
        return n;
    }

    private void bump(String kind, int id) {
        if (counters.getOrDefault(kind, 0) < id) counters.put(kind, id);
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static long parse(String date) {
        return OffsetDateTime.parse(date).toInstant().toEpochMilli();
    }

    static String fmt(long millis) {
        return millis <= 0 ? "" : DATE.format(Instant.ofEpochMilli(millis).atOffset(ZONE));
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String code() {
        return String.valueOf(100000 + RANDOM.nextInt(900000));
    }

    /** Digits only, "+" in front: "+996555000002". Empty if no digits. */
    static String normMobile(String mobile) {
        String digits = mobile == null ? "" : mobile.replaceAll("\\D", "");
        return digits.isEmpty() ? "" : "+" + digits;
    }

    static String codeKey(String mobileOrEmail) {
        String s = mobileOrEmail == null ? "" : mobileOrEmail.trim();
        return s.contains("@") ? s.toLowerCase(Locale.ROOT) : normMobile(s);
    }

    /** Records a code and writes it to the log, the way a real server would send it. */
    void sendCode(String to, String code) {
        codes.put(codeKey(to), code);
        server.log((to.contains("@") ? "E-mail code for " : "SMS code for ") + codeKey(to) + ": " + code);
    }

    String issueToken(User u) {
        String token = hex(24);
        tokens.put(token, u.id);
        return token;
    }

    User userByToken(String token) {
        Integer id = token == null || token.isEmpty() ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    public User user(String name) {
        for (User u : users.values()) if (u.username.equalsIgnoreCase(name == null ? "" : name.trim())) return u;
        return null;
    }

    User userByMobile(String mobile) {
        String m = normMobile(mobile);
        for (User u : users.values()) if (!m.isEmpty() && u.mobile.equals(m)) return u;
        return null;
    }

    User userByEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email == null ? "" : email.trim())) return u;
        return null;
    }

    String name(int userId) {
        User u = users.get(userId);
        return u == null ? "Гость" : u.username;
    }

    String avatar(int userId) {
        User u = users.get(userId);
        return u == null ? "" : u.avatar;
    }

    Upload upload(String name) {
        for (Upload up : uploads.values()) if (up.name.equals(name)) return up;
        return null;
    }

    static boolean canSee(Topic t, User u) {
        return t.approved || (u != null && (u.moderator || u.id == t.author));
    }

    static boolean canSee(Post p, User u) {
        return p.approved || (u != null && (u.moderator || u.id == p.author));
    }

    List<Post> visiblePosts(Topic t, User u) {
        List<Post> result = new ArrayList<>();
        for (Post p : t.posts) if (canSee(p, u)) result.add(p);
        return result;
    }

    Post lastPost(Topic t) {
        Post last = t.posts.get(0);
        for (Post p : t.posts) if (p.approved && p.date >= last.date) last = p;
        return last;
    }

    /** The last activity: the last post, or the latest daily raise time of an active "up" service. */
    long activity(Topic t) {
        long last = lastPost(t).date;
        if (t.upActive && t.upTime.matches("\\d{2}:\\d{2}(:\\d{2})?")) {
            OffsetDateTime now = OffsetDateTime.now(ZONE);
            OffsetDateTime up = now.withHour(Integer.parseInt(t.upTime.substring(0, 2)))
                    .withMinute(Integer.parseInt(t.upTime.substring(3, 5))).withSecond(0).withNano(0);
            if (up.isAfter(now)) up = up.minusDays(1);
            last = Math.max(last, up.toInstant().toEpochMilli());
        }
        return last;
    }

    boolean hasAttachment(Topic t) {
        for (Post p : t.posts) if (p.message.contains("[attachment=") || p.message.contains("[img]")) return true;
        return false;
    }

    /** The forum and all its sub-forums. */
    List<Integer> withChildren(int forumId) {
        List<Integer> result = new ArrayList<>();
        Forum f = forums.get(forumId);
        if (f == null) return result;
        result.add(f.id);
        for (int c : f.children) result.addAll(withChildren(c));
        return result;
    }

    List<Object> content(String message) {
        return Content.parse(message, this);
    }

    // ---------------------------------------------------------------- views in the app's model shapes

    Map<String, Object> forumView(Forum f, User u) {
        List<Object> subs = new ArrayList<>();
        for (int c : f.children) subs.add(forumView(forums.get(c), u));
        return map("id", f.id, "title", f.title, "has_sub_forums", !f.children.isEmpty(), "section", f.section,
                "position", f.position, "can_start_new_thread", u != null && f.redirect.isEmpty(),
                "redirect_url", f.redirect, "enabled_redirect", !f.redirect.isEmpty(), "forums", subs);
    }

    Map<String, Object> topicView(Topic t) {
        Post last = lastPost(t);
        int replies = 0;
        for (Post p : t.posts) if (p.approved) replies++;
        return map("id", t.id, "title", t.title, "starter_id", t.author, "views", t.views,
                "forum_name", forums.get(t.forum).title, "forum_id", String.valueOf(t.forum),
                "has_attach", hasAttachment(t) ? 1 : 0, "moved_to", "", "start_date", fmt(t.created),
                "last_post_date", fmt(activity(t)), "last_poster_name", name(last.author),
                "author_name", name(t.author), "author_avatar", avatar(t.author), "posts", Math.max(0, replies - 1),
                "colorized", t.highlightUntil > now(), "highlighted", t.pinUntil > now());
    }

    Map<String, Object> importantView(Topic t) {
        Map<String, Object> m = topicView(t);
        m.keySet().retainAll(List.of("id", "title", "forum_name", "author_name", "author_avatar", "start_date",
                "starter_id", "last_post_date", "posts", "views", "has_attach", "last_poster_name"));
        return m;
    }

    Map<String, Object> postView(Post p) {
        Topic t = topics.get(p.topic);
        Forum f = forums.get(t.forum);
        int replies = 0;
        for (Post x : t.posts) if (x.approved) replies++;
        List<Object> fields = new ArrayList<>();
        for (JsonObject def : f.fields) {
            String value = p.fields.get(def.get("id").getAsInt());
            if (value == null || value.isEmpty()) continue;
            Map<String, Object> field = fieldView(def);
            field.put("user_value", value);
            fields.add(field);
        }
        return map("pid", p.id, "topic_posts", Math.max(0, replies - 1), "guest", !users.containsKey(p.author),
                "forum_id", String.valueOf(t.forum), "forum_name", f.title, "topic_title", t.title,
                "author_name", name(p.author), "author_avatar", avatar(p.author), "post_date", fmt(p.date),
                "type", "post", "post", p.message, "post_content", content(p.message), "custom_fields", fields,
                "starter_id", t.author, "highlighted", t.pinUntil > now());
    }

    static Map<String, Object> fieldView(JsonObject def) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : def.entrySet()) {
            JsonElement v = e.getValue();
            m.put(e.getKey(), v.getAsJsonPrimitive().isBoolean() ? (Object) v.getAsBoolean()
                    : v.getAsJsonPrimitive().isNumber() ? (Object) v.getAsInt() : v.getAsString());
        }
        m.put("user_value", "");
        m.put("search_value_from", "");
        return m;
    }

    Map<String, Object> announceView(Announce a, boolean withContent) {
        Map<String, Object> m = map("id", a.id, "title", a.title, "author_name", name(a.author),
                "author_avatar", avatar(a.author), "starter_id", a.author, "start_date", fmt(a.date));
        if (withContent) {
            m.put("post", a.message);
            m.put("announce_content", content(a.message));
        }
        return m;
    }

    Map<String, Object> profileView(User u) {
        int active = 0;
        for (Warning w : warnings) if (w.user == u.id && w.expire > now()) active++;
        return map("user_id", u.id, "username", u.username, "email", u.email, "mobile", u.mobile.replace("+", ""),
                "avatar_location", u.avatar, "group_title", u.group, "balance", money(u.balance),
                "personal_account", u.account, "warnings", active);
    }

    static String money(double amount) {
        return amount == Math.rint(amount) ? String.valueOf((long) amount) : String.format(Locale.ROOT, "%.2f", amount);
    }

    /** Stores an uploaded part; also used for avatars. */
    Upload saveUpload(User u, ForumServer.Part part, boolean avatar) {
        Upload up = new Upload();
        up.id = next("upload");
        up.owner = u.id;
        up.filename = part.filename.isEmpty() ? "file" : part.filename.replaceAll("[\\[\\]:/\\\\]", "_");
        up.name = (avatar ? "av" : "") + up.id + "_" + up.filename.replaceAll("[^\\p{L}\\p{N}._-]", "_");
        up.type = typeOf(part);
        up.data = part.data;
        up.avatar = avatar;
        uploads.put(up.id, up);
        return up;
    }

    static String typeOf(ForumServer.Part part) {
        String name = part.filename.toLowerCase(Locale.ROOT);
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".gif")) return "image/gif";
        if (name.endsWith(".webp")) return "image/webp";
        return part.type.isEmpty() ? "application/octet-stream" : part.type;
    }

    static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }
}
