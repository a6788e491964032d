/*
 * Part of the stand-in forum server (see ForumServer): sections, forums with paging and filters, topics and
 * posts (read, write, edit, delete, report), custom fields, searches, subscriptions, uploads and feedback.
 */
package io.meldatix.dieselmobile.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import io.meldatix.dieselmobile.server.ForumServer.Fail;
import io.meldatix.dieselmobile.server.ForumServer.Part;
import io.meldatix.dieselmobile.server.ForumServer.Req;
import io.meldatix.dieselmobile.server.ForumServer.Res;
import io.meldatix.dieselmobile.server.Store.Announce;
import io.meldatix.dieselmobile.server.Store.Forum;
import io.meldatix.dieselmobile.server.Store.Post;
import io.meldatix.dieselmobile.server.Store.Topic;
import io.meldatix.dieselmobile.server.Store.Upload;
import io.meldatix.dieselmobile.server.Store.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static io.meldatix.dieselmobile.server.ForumServer.END_OF_LIST;
import static io.meldatix.dieselmobile.server.ForumServer.NOT_FOUND;
import static io.meldatix.dieselmobile.server.ForumServer.json;
import static io.meldatix.dieselmobile.server.ForumServer.map;
import static io.meldatix.dieselmobile.server.ForumServer.ok;
import static io.meldatix.dieselmobile.server.ForumServer.page;
import static io.meldatix.dieselmobile.server.ForumServer.soft;
import static io.meldatix.dieselmobile.server.Store.DAY;
import static io.meldatix.dieselmobile.server.Store.now;

final class ForumApi {
    /** The app's cap on uploads not yet sent with a post (UploadFilePresenter.MaxFilesSize). */
    static final long MAX_UPLOADS = 2L * 1024 * 1024;
    private static final Set<String> FORM_TYPES = Set.of("editTitle", "fullEdit", "addImages", "appSwitch", "addFields");

    private final ForumServer server;
    private final Store store;

    ForumApi(ForumServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    void register() {
        server.api("GET", "forum", this::sections);
        server.api("GET", "forum/subscriptions", this::subscribedForums);
        server.api("GET", "topic/subscriptions", this::subscribedTopics);
        server.api("GET", "(forum|topic)/(\\d+)/subscription", this::subscription);
        server.api("POST", "(forum|topic)/(\\d+)/subscription", this::subscription);
        server.api("DELETE", "(forum|topic)/(\\d+)/subscription", this::subscription);
        server.api("POST", "forum/(\\d+)", this::forum);
        server.api("GET", "forum/(\\d+)/filter", this::filter);
        server.api("GET", "forum/(\\d+)/custom-fields", this::customFields);
        server.api("POST", "forum/(\\d+)/custom-fields-extended", this::searchFields);
        server.api("GET", "announce/(\\d+)", this::announce);
        server.api("POST", "topic/search", this::searchTopics);
        server.api("POST", "post/search", this::searchPosts);
        server.api("POST", "topic/new", this::createTopic);
        server.api("POST", "topic/(\\d+)", this::topic);
        server.api("POST", "topic/(\\d+)/edit", this::editTopic);
        server.api("DELETE", "topic/(\\d+)", this::deleteTopic);
        server.api("POST", "topic/(\\d+)/post", this::reply);
        server.api("POST", "post/(\\d+)", this::editPost);
        server.api("DELETE", "post/(\\d+)", this::deletePost);
        server.api("POST", "post/(\\d+)/report", this::report);
        server.api("POST", "post/(\\d+)/find", this::findPost);
        server.api("POST", "profile/topics", this::userTopics);
        server.api("POST", "profile/posts", this::userPosts);
        server.api("POST", "upload", this::upload);
        server.api("DELETE", "attachment", this::deleteAttachment);
        server.api("POST", "feedback", this::feedback);
        server.raw("GET", "/uploads/(.+)", this::file);
        server.raw("GET", "/help/rules/?", r -> ForumServer.html(200, "<title>Правила форума</title></head><body><h1>Правила форума</h1><pre>"
                + ForumServer.esc(store.rules) + "</pre></body>"));
    }

    // ---------------------------------------------------------------- lookups

    private Forum forum(int id) {
        Forum f = store.forums.get(id);
        if (f == null) throw new Fail(404, "Форум не найден");
        return f;
    }

    private Topic topic(int id, User u) {
        Topic t = store.topics.get(id);
        if (t == null || !Store.canSee(t, u)) throw new Fail(404, "Тема не найдена");
        return t;
    }

    private Post post(int id, User u) {
        Post p = store.posts.get(id);
        if (p == null || !Store.canSee(p, u) || !Store.canSee(store.topics.get(p.topic), u)) {
            throw new Fail(404, "Сообщение не найдено");
        }
        return p;
    }

    private static void own(User u, int author, String what) {
        if (u.id != author && !u.moderator) throw new Fail(403, what);
    }

    // ---------------------------------------------------------------- sections and forums

    private Res sections(Req r) {
        List<Object> sections = new ArrayList<>();
        for (Map.Entry<Integer, String> s : store.sections.entrySet()) {
            List<Object> forums = new ArrayList<>();
            for (Forum f : store.forums.values()) {
                if (f.section == s.getKey() && f.parent == 0) forums.add(store.forumView(f, r.user));
            }
            sections.add(map("id", s.getKey(), "title", s.getValue(), "type", 0, "forums", forums));
        }
        return ok("", "sections", sections, "bottom_iframe", "", "advertising", "");
    }

    private Res forum(Req r) {
        Forum f = forum(r.id(1));
        if (!f.redirect.isEmpty()) throw new Fail(404, "Этот раздел — ссылка: " + f.redirect);
        int offset = r.num("lastThemePosition");
        int count = r.num("themesCount");
        int type = r.num("topic_type");
        int interval = r.num("time_interval");
        long since = interval == 1 ? DAY : interval == 2 ? 7 * DAY : interval == 3 ? 30 * DAY : interval == 4 ? 365 * DAY : 0;
        List<Topic> list = new ArrayList<>();
        for (Topic t : store.topics.values()) {
            if (t.forum != f.id || t.important || !Store.canSee(t, r.user)) continue;
            if (type == 1 && !store.hasAttachment(t)) continue;
            if (type == 2 && store.visiblePosts(t, r.user).size() > 1) continue;
            if (type == 3 && (r.user == null || t.author != r.user.id)) continue;
            if (since > 0 && store.activity(t) < now() - since) continue;
            list.add(t);
        }
        list.sort(order(r.num("sort_by"), r.num("sorting_direction") == 1));
        List<Object> topics = new ArrayList<>();
        for (Topic t : page(list, offset, count)) topics.add(store.topicView(t));
        List<Object> subs = new ArrayList<>();
        List<Object> important = new ArrayList<>();
        List<Object> announces = new ArrayList<>();
        if (offset == 0) {
            for (int c : f.children) subs.add(store.forumView(store.forums.get(c), r.user));
            for (Topic t : store.topics.values()) {
                if (t.forum == f.id && t.important && Store.canSee(t, r.user)) important.add(store.importantView(t));
            }
            for (Announce a : store.announces.values()) if (a.forums.contains(f.id)) announces.add(store.announceView(a, false));
        }
        return ok("", "forum_name", f.title, "forums", subs, "topics", topics, "announces", announces,
                "important", important, "can_start_new_theme", r.user != null, "bottom_iframe", "",
                "topics_iframe", "", "advertising", "");
    }

    private Comparator<Topic> order(int sortBy, boolean ascending) {
        Comparator<Topic> c;
        switch (sortBy) {
            case 1:
                c = Comparator.comparingLong(t -> t.created);
                break;
            case 2:
                c = Comparator.comparing(t -> t.title.toLowerCase(Locale.ROOT));
                break;
            case 3:
                c = Comparator.comparingInt(t -> t.posts.size());
                break;
            case 4:
                c = Comparator.comparingInt(t -> t.views);
                break;
            default:
                c = Comparator.comparingLong(store::activity);
        }
        return ascending ? c : c.reversed();
    }

    private Res filter(Req r) {
        forum(r.id(1));
        return json(200, map(
                "topic_type", options("Все", "С вложениями", "Без ответов", "Мои темы"),
                "sort_by", options("Дата последнего сообщения", "Дата создания", "Название", "Количество ответов", "Просмотры"),
                "time_interval", options("За всё время", "За сутки", "За неделю", "За месяц", "За год"),
                "sorting_direction", options("По убыванию", "По возрастанию")));
    }

    private static List<Object> options(String... titles) {
        List<Object> result = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) result.add(map("id", i, "title", titles[i]));
        return result;
    }

    private Res customFields(Req r) {
        List<Object> result = new ArrayList<>();
        for (JsonObject def : forum(r.id(1)).fields) result.add(Store.fieldView(def));
        return json(200, result);
    }

    private Res announce(Req r) {
        Announce a = store.announces.get(r.id(1));
        if (a == null) throw new Fail(404, "Объявление не найдено");
        Map<String, Object> m = store.announceView(a, true);
        m.put("success", true);
        m.put("message", "");
        return json(200, m);
    }

    // ---------------------------------------------------------------- topics and posts

    private Res topic(Req r) {
        Topic t = topic(r.id(1), r.user);
        List<Post> visible = store.visiblePosts(t, r.user);
        int offset = r.num("lastThemePosition");
        int count = r.num("postsCount");
        if (offset == 0 && count > 1) t.views++;
        List<Object> posts = new ArrayList<>();
        for (Post p : page(visible, offset, count)) posts.add(store.postView(p));
        if (posts.isEmpty()) return soft(END_OF_LIST);
        return ok("", "title", t.title, "author_name", store.name(t.author), "starter_id", t.author,
                "can_comment", r.user != null && !t.closed, "posts", posts);
    }

    private Res createTopic(Req r) {
        User u = r.need();
        Forum f = forum(r.num("forum_id"));
        if (!f.redirect.isEmpty()) throw new Fail(403, "В этом разделе нельзя создавать темы");
        String title = r.str("title").trim();
        String message = r.str("message").trim();
        if (title.isEmpty()) throw new Fail(400, "Введите название темы");
        if (message.isEmpty() && f.fields.isEmpty()) throw new Fail(400, "Сообщение не может быть пустым");
        Post first = new Post();
        readFields(f, r.body, first, true, false);
        Topic t = new Topic();
        t.id = store.next("topic");
        t.forum = f.id;
        t.title = title;
        t.author = u.id;
        t.created = now();
        t.approved = !f.premoderation || u.moderator;
        first.id = store.next("post");
        first.topic = t.id;
        first.author = u.id;
        first.date = t.created;
        first.message = message;
        first.approved = t.approved;
        t.posts.add(first);
        store.topics.put(t.id, t);
        store.posts.put(first.id, first);
        attach(r, u, first.id);
        return ok(t.approved ? "Тема создана" : "Тема отправлена на проверку модератору",
                "topic_id", t.id, "premoderation", !t.approved);
    }

    private Res editTopic(Req r) {
        User u = r.need();
        Topic t = topic(r.id(1), u);
        own(u, t.author, "Редактировать тему может только её автор");
        String title = r.str("title").trim();
        if (title.isEmpty()) throw new Fail(400, "Введите название темы");
        Post first = t.posts.get(0);
        readFields(store.forums.get(t.forum), r.body, first, true, true);
        t.title = title;
        if (!r.str("message").trim().isEmpty()) first.message = r.str("message").trim();
        attach(r, u, first.id);
        return ok("Тема сохранена", "comment_id", first.id, "postPosition", 1);
    }

    private Res deleteTopic(Req r) {
        User u = r.need();
        Topic t = topic(r.id(1), u);
        own(u, t.author, "Удалить тему может только её автор");
        store.topics.remove(t.id);
        for (Post p : t.posts) store.posts.remove(p.id);
        for (User x : store.users.values()) x.topicSubs.remove(t.id);
        return ok("Тема удалена");
    }

    private Res reply(Req r) {
        User u = r.need();
        Topic t = topic(r.id(1), u);
        if (t.closed) throw new Fail(403, "Тема закрыта");
        String message = r.str("message").trim();
        if (message.isEmpty()) throw new Fail(400, "Сообщение не может быть пустым");
        Forum f = store.forums.get(t.forum);
        Post p = new Post();
        readFields(f, r.body, p, false, false);
        p.id = store.next("post");
        p.topic = t.id;
        p.author = u.id;
        p.date = now();
        p.message = message;
        p.approved = !f.premoderation || u.moderator;
        t.posts.add(p);
        store.posts.put(p.id, p);
        attach(r, u, p.id);
        int position = store.visiblePosts(t, u).indexOf(p) + 1;
        return ok(p.approved ? "Сообщение добавлено" : "Сообщение отправлено на проверку модератору",
                "postPosition", position, "comment_id", p.id, "premoderation", !p.approved);
    }

    private Res editPost(Req r) {
        User u = r.need();
        Post p = post(r.id(1), u);
        own(u, p.author, "Редактировать сообщение может только его автор");
        String message = r.str("message").trim();
        if (message.isEmpty()) throw new Fail(400, "Сообщение не может быть пустым");
        Topic t = store.topics.get(p.topic);
        readFields(store.forums.get(t.forum), r.body, p, false, true);
        p.message = message;
        attach(r, u, p.id);
        return ok("Сообщение сохранено", "comment_id", p.id, "postPosition", store.visiblePosts(t, u).indexOf(p) + 1);
    }

    private Res deletePost(Req r) {
        User u = r.need();
        Post p = post(r.id(1), u);
        own(u, p.author, "Удалить сообщение может только его автор");
        Topic t = store.topics.get(p.topic);
        if (t.posts.get(0) == p) throw new Fail(400, "Первое сообщение удаляется только вместе с темой");
        t.posts.remove(p);
        store.posts.remove(p.id);
        return ok("Сообщение удалено");
    }

    private Res report(Req r) {
        User u = r.need();
        Post p = post(r.id(1), u);
        String content = r.str("content").trim();
        if (content.isEmpty()) throw new Fail(400, "Опишите причину жалобы");
        Store.Report report = new Store.Report();
        report.post = p.id;
        report.user = u.id;
        report.content = content;
        report.date = now();
        store.reports.add(report);
        server.log("Report on post " + p.id + " by " + u.username + ": " + content);
        return ok("Жалоба отправлена модераторам");
    }

    private Res findPost(Req r) {
        Post p = post(r.id(1), r.user);
        Topic t = store.topics.get(p.topic);
        int perPage = r.num("postsCount") > 0 ? r.num("postsCount") : 10;
        int index = store.visiblePosts(t, r.user).indexOf(p);
        return ok("", "topic_id", t.id, "page", index / perPage + 1);
    }

    /** Reads the request's custom_fields into the post's values (by field id, else by label). */
    private void readFields(Forum f, JsonObject body, Post p, boolean checkRequired, boolean keep) {
        if (f.fields.isEmpty()) return;
        if (!keep || Store.array(body, "custom_fields").size() > 0) {
            for (JsonElement e : Store.array(body, "custom_fields")) {
                JsonObject given = e.getAsJsonObject();
                if (FORM_TYPES.contains(Req.str(given, "field_type_mobile"))) continue;
                JsonObject def = definition(f, Req.num(given, "id"), Req.str(given, "field_label"));
                if (def == null) continue;
                String value = Req.str(given, "user_value").trim();
                if (value.isEmpty()) p.fields.remove(def.get("id").getAsInt());
                else p.fields.put(def.get("id").getAsInt(), value);
            }
        }
        if (!checkRequired) return;
        for (JsonObject def : f.fields) {
            if (def.get("field_required").getAsBoolean() && !p.fields.containsKey(def.get("id").getAsInt())) {
                throw new Fail(400, "Заполните поле «" + def.get("field_label").getAsString() + "»");
            }
        }
    }

    private static JsonObject definition(Forum f, int id, String label) {
        for (JsonObject def : f.fields) if (id > 0 && def.get("id").getAsInt() == id) return def;
        for (JsonObject def : f.fields) {
            if (id > 0 && def.get("content_field_id").getAsInt() == id) return def;
            if (def.get("field_label").getAsString().equals(label)) return def;
        }
        return null;
    }

    /** Links the user's uploads listed in "attachments" to the post. */
    private void attach(Req r, User u, int postId) {
        for (JsonElement e : Store.array(r.body, "attachments")) {
            Upload up = e.isJsonPrimitive() ? store.uploads.get(e.getAsInt()) : null;
            if (up != null && up.owner == u.id && !up.avatar) up.post = postId;
        }
    }

    // ---------------------------------------------------------------- search

    private static List<String> words(String query) {
        List<String> result = new ArrayList<>();
        for (String w : query.toLowerCase(Locale.ROOT).split("[\\s,.;:!?\"«»()]+")) if (!w.isEmpty()) result.add(w);
        return result;
    }

    private static boolean hasAll(String text, List<String> words) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (String w : words) if (!lower.contains(w)) return false;
        return true;
    }

    /** Forums searched: the listed ones with their sub-forums, or every forum. */
    private List<Integer> scope(JsonObject body) {
        List<Integer> result = new ArrayList<>();
        for (JsonElement e : Store.array(body, "forum_ids")) result.addAll(store.withChildren(e.getAsInt()));
        if (Store.array(body, "forum_ids").size() == 0) result.addAll(store.forums.keySet());
        return result;
    }

    private static Res results(String key, List<Object> found, int position, List<String> words) {
        if (found.isEmpty()) return soft(position > 0 ? END_OF_LIST : NOT_FOUND);
        return ok("", key, found, "highlightwords", String.join(" ", words));
    }

    private Comparator<Topic> searchOrder() {
        return Comparator.comparing((Topic t) -> t.pinUntil > now()).thenComparingLong(store::activity).reversed();
    }

    private Res searchTopics(Req r) {
        List<String> words = words(r.str("query"));
        if (words.isEmpty()) throw new Fail(400, "Введите слово для поиска");
        List<Integer> forums = scope(r.body);
        int topicId = r.num("topic_id");
        List<Topic> found = new ArrayList<>();
        for (Topic t : store.topics.values()) {
            if (!forums.contains(t.forum) || !Store.canSee(t, r.user) || (topicId > 0 && t.id != topicId)) continue;
            StringBuilder text = new StringBuilder(t.title);
            for (Post p : store.visiblePosts(t, r.user)) text.append('\n').append(p.message);
            if (hasAll(text.toString(), words)) found.add(t);
        }
        found.sort(searchOrder());
        List<Object> topics = new ArrayList<>();
        for (Topic t : page(found, r.num("position"), r.num("count"))) topics.add(store.topicView(t));
        return results("topics", topics, r.num("position"), words);
    }

    private Res searchPosts(Req r) {
        List<String> words = words(r.str("query"));
        if (words.isEmpty()) throw new Fail(400, "Введите слово для поиска");
        List<Integer> forums = scope(r.body);
        int topicId = r.num("topic_id");
        List<Post> found = new ArrayList<>();
        for (Topic t : store.topics.values()) {
            if (!forums.contains(t.forum) || !Store.canSee(t, r.user) || (topicId > 0 && t.id != topicId)) continue;
            for (Post p : store.visiblePosts(t, r.user)) if (hasAll(p.message, words)) found.add(p);
        }
        found.sort(Comparator.comparingLong((Post p) -> p.date).reversed());
        List<Object> posts = new ArrayList<>();
        for (Post p : page(found, r.num("position"), r.num("count"))) posts.add(store.postView(p));
        return results("posts", posts, r.num("position"), words);
    }

    private Res searchFields(Req r) {
        Forum f = forum(r.id(1));
        List<String> words = words(r.str("query"));
        List<Integer> forums = store.withChildren(f.id);
        List<Topic> found = new ArrayList<>();
        for (Topic t : store.topics.values()) {
            if (!forums.contains(t.forum) || !Store.canSee(t, r.user)) continue;
            Post first = t.posts.get(0);
            if (!words.isEmpty() && !hasAll(t.title + "\n" + first.message, words)) continue;
            boolean all = true;
            for (JsonElement e : Store.array(r.body, "custom_fields")) {
                if (!fieldMatches(store.forums.get(t.forum), first, e.getAsJsonObject())) {
                    all = false;
                    break;
                }
            }
            if (all) found.add(t);
        }
        found.sort(searchOrder());
        List<Object> posts = new ArrayList<>();
        for (Topic t : page(found, r.num("position"), r.num("count"))) posts.add(store.postView(t.posts.get(0)));
        return results("posts", posts, r.num("position"), words);
    }

    private static boolean fieldMatches(Forum f, Post p, JsonObject search) {
        JsonObject def = definition(f, Req.num(search, "id"), "");
        if (def == null) def = definition(f, Req.num(search, "content_field_id"), "");
        if (def == null) return false;
        String value = p.fields.getOrDefault(def.get("id").getAsInt(), "").trim();
        String from = Req.str(search, "search_value_from").trim();
        String to = Req.str(search, "search_value_to").trim();
        if (!from.isEmpty() || !to.isEmpty()) {
            Double v = number(value);
            if (v == null) return false;
            Double lo = number(from);
            Double hi = number(to);
            return (lo == null || v >= lo) && (hi == null || v <= hi);
        }
        String wanted = Req.str(search, "search_value").trim();
        if (wanted.isEmpty()) return true;
        String type = def.get("field_type_mobile").getAsString();
        if (type.equals("multiSelect")) {
            List<String> have = new ArrayList<>();
            for (String s : value.split(",")) have.add(s.trim().toLowerCase(Locale.ROOT));
            for (String s : wanted.split(",")) if (have.contains(s.trim().toLowerCase(Locale.ROOT))) return true;
            return false;
        }
        if (Arrays.asList("select", "checkbox", "switch").contains(type)) return value.equalsIgnoreCase(wanted);
        return value.toLowerCase(Locale.ROOT).contains(wanted.toLowerCase(Locale.ROOT));
    }

    private static Double number(String s) {
        String digits = s.replaceAll("[\\s\u00a0]", "").replace(',', '.').replaceAll("[^0-9.\\-]", "");
        try {
            return digits.isEmpty() ? null : Double.parseDouble(digits);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Res userTopics(Req r) {
        User owner = store.user(r.str("owner"));
        if (owner == null) throw new Fail(404, "Пользователь не найден");
        List<Topic> list = new ArrayList<>();
        for (Topic t : store.topics.values()) if (t.author == owner.id && Store.canSee(t, r.user)) list.add(t);
        list.sort(Comparator.comparingLong((Topic t) -> t.created).reversed());
        List<Object> topics = new ArrayList<>();
        for (Topic t : page(list, r.num("position"), r.num("count"))) topics.add(store.topicView(t));
        return results("topics", topics, r.num("position"), List.of());
    }

    private Res userPosts(Req r) {
        User owner = store.user(r.str("owner"));
        if (owner == null) throw new Fail(404, "Пользователь не найден");
        List<Post> list = new ArrayList<>();
        for (Topic t : store.topics.values()) {
            if (!Store.canSee(t, r.user)) continue;
            for (Post p : store.visiblePosts(t, r.user)) if (p.author == owner.id) list.add(p);
        }
        list.sort(Comparator.comparingLong((Post p) -> p.date).reversed());
        List<Object> posts = new ArrayList<>();
        for (Post p : page(list, r.num("position"), r.num("count"))) posts.add(store.postView(p));
        return results("posts", posts, r.num("position"), List.of());
    }

    // ---------------------------------------------------------------- subscriptions

    private Res subscription(Req r) {
        User u = r.need();
        boolean isForum = r.m.group(1).equals("forum");
        int id = r.id(2);
        String title = isForum ? forum(id).title : topic(id, u).title;
        Set<Integer> subs = isForum ? u.forumSubs : u.topicSubs;
        String what = isForum ? "форум «" + title + "»" : "тему «" + title + "»";
        switch (r.method) {
            case "POST":
                subs.add(id);
                return ok("Вы подписались на " + what);
            case "DELETE":
                subs.remove(id);
                return ok("Вы отписались от " + (isForum ? "форума «" : "темы «") + title + "»");
            default:
                return ok("", "subscribed", subs.contains(id));
        }
    }

    private Res subscribedForums(Req r) {
        User u = r.need();
        List<Object> sections = new ArrayList<>();
        for (Map.Entry<Integer, String> s : store.sections.entrySet()) {
            List<Object> forums = new ArrayList<>();
            for (Forum f : store.forums.values()) {
                if (f.section == s.getKey() && u.forumSubs.contains(f.id)) forums.add(store.forumView(f, u));
            }
            if (!forums.isEmpty()) sections.add(map("id", s.getKey(), "title", s.getValue(), "type", 0, "forums", forums));
        }
        return ok("", "sections", sections);
    }

    private Res subscribedTopics(Req r) {
        User u = r.need();
        List<Topic> list = new ArrayList<>();
        for (int id : u.topicSubs) {
            Topic t = store.topics.get(id);
            if (t != null && Store.canSee(t, u)) list.add(t);
        }
        list.sort(Comparator.comparingLong(store::activity).reversed());
        List<Object> topics = new ArrayList<>();
        for (Topic t : list) topics.add(store.topicView(t));
        return ok("", "topics", topics);
    }

    // ---------------------------------------------------------------- files and feedback

    private Res upload(Req r) {
        User u = r.need();
        Part part = r.part("file");
        if (part == null || part.data.length == 0) throw new Fail(400, "Файл не передан");
        if (part.data.length > MAX_UPLOADS) throw new Fail(413, "Файл слишком большой: не более 2 МБ");
        long pendingBytes = 0;
        for (Upload up : store.uploads.values()) if (up.owner == u.id && up.post == 0 && !up.avatar) pendingBytes += up.data.length;
        if (pendingBytes + part.data.length > MAX_UPLOADS) {
            throw new Fail(413, "Общий размер вложений не должен превышать 2 МБ");
        }
        Upload up = store.saveUpload(u, part, false);
        return ok("Файл загружен", "filename", up.filename, "attach_id", up.id);
    }

    private Res deleteAttachment(Req r) {
        User u = r.need();
        Matcher m = Pattern.compile("attachment=(\\d+)").matcher(r.str("attachment"));
        Upload up = m.find() ? store.uploads.get(Integer.parseInt(m.group(1))) : null;
        if (up == null || up.avatar) throw new Fail(404, "Вложение не найдено");
        own(u, up.owner, "Удалить вложение может только его автор");
        store.uploads.remove(up.id);
        return ok("Вложение удалено");
    }

    private Res file(Req r) {
        Upload up = store.upload(r.m.group(1));
        if (up == null) throw new Fail(404, "Файл не найден");
        Res res = new Res();
        res.type = up.type;
        res.body = up.data;
        return res;
    }

    private Res feedback(Req r) {
        String email = r.user != null ? r.user.email : r.str("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Укажите e-mail для ответа");
        if (r.str("content").trim().isEmpty()) throw new Fail(400, "Сообщение не может быть пустым");
        store.feedback.add(map("email", email, "title", r.str("title"), "content", r.str("content"),
                "user", r.user == null ? 0 : r.user.id, "date", Store.fmt(now())));
        server.log("Feedback from " + email + ": " + r.str("title"));
        if (r.user != null) attach(r, r.user, -1);
        return ok("Спасибо! Сообщение отправлено разработчикам");
    }
}
