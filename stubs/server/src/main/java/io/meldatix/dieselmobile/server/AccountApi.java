/*
 * Part of the stand-in forum server (see ForumServer): app start calls, sign-in, sign-up with codes, profile,
 * password and number changes, avatar, warnings, notification settings and private mail.
 */
package io.meldatix.dieselmobile.server;

import com.google.gson.JsonElement;
import io.meldatix.dieselmobile.server.ForumServer.Fail;
import io.meldatix.dieselmobile.server.ForumServer.Part;
import io.meldatix.dieselmobile.server.ForumServer.Req;
import io.meldatix.dieselmobile.server.ForumServer.Res;
import io.meldatix.dieselmobile.server.Store.Conversation;
import io.meldatix.dieselmobile.server.Store.Member;
import io.meldatix.dieselmobile.server.Store.Message;
import io.meldatix.dieselmobile.server.Store.Pending;
import io.meldatix.dieselmobile.server.Store.Upload;
import io.meldatix.dieselmobile.server.Store.User;
import io.meldatix.dieselmobile.server.Store.Warning;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static io.meldatix.dieselmobile.server.ForumServer.json;
import static io.meldatix.dieselmobile.server.ForumServer.map;
import static io.meldatix.dieselmobile.server.ForumServer.ok;
import static io.meldatix.dieselmobile.server.Store.fmt;
import static io.meldatix.dieselmobile.server.Store.normMobile;
import static io.meldatix.dieselmobile.server.Store.now;

final class AccountApi {
    /** Codes sent per channel for one sign-up or change (the first one and the resends). */
    static final int MAX_SENDS = 3;
    /**
     * Cap on active participants in one conversation, checked by addMember and also sent to the
     * app as max_mass_pm.
     */
    static final int MAX_MEMBERS = 10;
    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

    private final ForumServer server;
    private final Store store;

    AccountApi(ForumServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    /**
     * Regex groups in the route patterns are what the handlers read back through r.m.group(n) and
     * r.id(n), so changing a pattern's groups changes what those handlers receive.
     */
    void register() {
        server.apiOpen("POST", "version_info", this::versionInfo);
        server.api("POST", "token", this::pushToken);
        // Always answers 200 with success false, so the app gets a well-formed reply that carries
        // no banner.
        server.apiOpen("GET", "banner-zones", r -> json(200, map("success", false, "message", "Нет рекламы",
                "id", 0, "title", "", "easter_egg", "")));
        server.apiOpen("POST", "user/login", this::login);
        server.apiOpen("POST", "profile/(username|mobile|email)/exist", this::exist);
        server.apiOpen("POST", "profile/register", this::signUp);
        server.apiOpen("POST", "profile/delete", this::dropSignUp);
        server.apiOpen("POST", "profile/confirm", this::confirmSignUp);
        server.apiOpen("POST", "profile/sms/resend", r -> resend(r, false));
        server.apiOpen("POST", "profile/email/resend", r -> resend(r, true));
        server.api("POST", "profile/logout", this::logout);
        server.api("GET", "profile", r -> ok("", "profile", store.profileView(r.need())));
        server.api("POST", "profile/update", this::update);
        server.api("POST", "profile/update/confirm", this::confirmNumber);
        server.api("POST", "profile/changePassword", this::changePassword);
        server.api("POST", "profile/confirmPassword", this::confirmPassword);
        server.api("POST", "avatar/upload", this::avatar);
        server.api("GET", "warnings", this::warnings);
        server.api("GET", "notification/settings", r -> ok("", "settings", r.need().notify));
        server.api("POST", "notification/settings", this::saveNotifications);
        server.api("POST", "profile/search", this::searchUsers);
        server.api("GET", "mail", this::mail);
        server.api("GET", "message/(\\d+)", this::conversation);
        server.api("POST", "message/send", this::send);
        server.api("POST", "message/toggle_notifications", this::toggleNotifications);
        server.api("POST", "message/add_member", this::addMember);
        server.api("GET", "message/(\\d+)/(ban|unban)/(\\d+)", this::ban);
        server.api("DELETE", "mail_topic/(\\d+)", this::leave);
        server.api("DELETE", "message/(\\d+)", this::deleteMessage);
    }

    private Res versionInfo(Req r) {
        server.log("version_info uuid=" + r.str("uuid") + " appVersion=" + r.str("appVersion"));
        return ok("", "uuid", r.str("uuid"), "appVersion", r.str("appVersion"));
    }

    private Res pushToken(Req r) {
        User u = r.need();
        u.pushToken = r.str("token");
        server.log("push token of " + u.username + ": " + u.pushToken);
        return ok("Токен сохранён");
    }

    // ---------------------------------------------------------------- sign-in and sign-up

    private Res login(Req r) {
        // The login name is tried first as a username, then as an e-mail if it holds '@', then as
        // a phone number if it is at least nine characters of digits, '+', spaces, brackets or
        // dashes; the raw trimmed text goes to userByMobile.
        String name = r.str("username").trim();
        User u = store.user(name);
        if (u == null && name.contains("@")) u = store.userByEmail(name);
        if (u == null && name.matches("[+\\d\\s()-]{9,}")) u = store.userByMobile(name);
        // An unknown login and a wrong password give the same 400, so the answer does not show
        // which of the two failed.
        if (u == null || !u.password.equals(r.str("password"))) {
            throw new Fail(400, "Вход не выполнен: неверный логин или пароль");
        }
        return ok("Добро пожаловать, " + u.username, "user_id", u.id, "user_name", u.username, "token", store.issueToken(u));
    }

    /**
     * Scans only sign-ups that are not yet confirmed (kind "register") for a case-insensitive
     * match on one field, and returns the first match or null.
     */
    private Pending pendingSignUp(String field, String value) {
        for (Pending p : store.pending.values()) {
            if (!p.kind.equals("register")) continue;
            String have = field.equals("username") ? p.username : field.equals("mobile") ? p.mobile : p.email;
            if (have.equalsIgnoreCase(value)) return p;
        }
        return null;
    }

    /** Format check first (422), then taken (400, as the app reads it). */
    private void checkFree(String field, String value, Pending self) {
        // Lengths are checked on the value as passed in: usernames must be 3 to 32 characters and
        // mobiles 10 to 16 characters, the mobile after normMobile. The second check in each case
        // counts both real users and pending sign-ups as taken.
        switch (field) {
            case "username":
                if (value.length() < 3 || value.length() > 32) throw new Fail(422, "Имя пользователя: от 3 до 32 символов");
                if (store.user(value) != null || notSelf(pendingSignUp(field, value), self)) {
                    throw new Fail(400, "Это имя пользователя уже занято");
                }
                break;
            case "mobile":
                if (value.length() < 10 || value.length() > 16) throw new Fail(422, "Неверный номер телефона");
                if (store.userByMobile(value) != null || notSelf(pendingSignUp(field, value), self)) {
                    throw new Fail(400, "Этот номер уже зарегистрирован");
                }
                break;
            default:
                if (!value.matches(EMAIL)) throw new Fail(422, "Неверный адрес e-mail");
                if (store.userByEmail(value) != null || notSelf(pendingSignUp(field, value), self)) {
                    throw new Fail(400, "Этот e-mail уже зарегистрирован");
                }
        }
    }

    /**
     * A pending sign-up holding the value blocks it unless it is the caller's own, so sending the
     * same form again does not collide with itself.
     */
    private static boolean notSelf(Pending found, Pending self) {
        return found != null && found != self;
    }

    private Res exist(Req r) {
        String field = r.m.group(1);
        // Group 1 of the route names the field being checked; only mobile is normalised, and the
        // other two are only trimmed.
        String value = field.equals("mobile") ? normMobile(r.str(field)) : r.str(field).trim();
        checkFree(field, value, null);
        return ok("Свободно");
    }

    private Res signUp(Req r) {
        String username = r.str("username").trim();
        String mobile = normMobile(r.str("mobile"));
        String email = r.str("email").trim();
        // The caller's earlier pending sign-up is found by username alone, so a pending entry with
        // the same mobile or e-mail but another username still counts as taken.
        Pending old = pendingSignUp("username", username);
        checkFree("username", username, old);
        checkFree("mobile", mobile, old);
        checkFree("email", email, old);
        if (r.str("password1").length() < 6) throw new Fail(400, "Пароль должен быть не короче 6 символов");
        if (!r.str("password1").equals(r.str("password2"))) throw new Fail(400, "Пароли не совпадают");
        // The old pending entry goes only after every check has passed; a failed resubmission
        // leaves it and its code valid.
        if (old != null) store.pending.remove(old.temp);
        Pending p = new Pending();
        p.kind = "register";
        p.temp = Store.hex(16);
        p.username = username;
        p.password = r.str("password1");
        p.mobile = mobile;
        p.email = email;
        p.code = Store.code();
        // The first SMS counts toward MAX_SENDS, which leaves two SMS resends for this sign-up.
        p.smsSent = 1;
        store.pending.put(p.temp, p);
        store.sendCode(mobile, p.code);
        return ok("Код подтверждения отправлен на номер " + mobile, "temp_token", p.temp);
    }

    /** Drops an unconfirmed sign-up (the app calls it whenever the sign-up form shows again). */
    private Res dropSignUp(Req r) {
        // Found by username, as in signUp; a miss gives 200 with success false rather than an
        // error status.
        Pending p = pendingSignUp("username", r.str("username").trim());
        if (p == null) return json(200, map("success", false, "message", "Незавершённая регистрация не найдена"));
        store.pending.remove(p.temp);
        return ok("Незавершённая регистрация удалена", "temp_token", p.temp);
    }

    private Pending pending(String temp, String kind) {
        Pending p = store.pending.get(temp);
        // A token of another kind gives the same 404 as an unknown one, so a password-change token
        // cannot confirm a sign-up.
        if (p == null || !p.kind.equals(kind)) throw new Fail(404, "Код устарел, начните заново");
        return p;
    }

    private static void checkCode(Pending p, String code) {
        // Only the submitted code is trimmed; the stored code is compared exactly as Store.code
        // made it.
        if (!p.code.equals(code.trim())) throw new Fail(400, "Неверный код подтверждения");
    }

    private Res confirmSignUp(Req r) {
        Pending p = pending(r.str("temp_token"), "register");
        checkCode(p, r.str("code"));
        store.pending.remove(p.temp);
        User u = new User();
        u.id = store.next("user");
        u.username = p.username;
        u.password = p.password;
        u.mobile = p.mobile;
        u.email = p.email;
        u.group = "Новички";
        // The account number comes from the new id, so user id 7 gets account 100007.
        u.account = 100000 + u.id;
        store.users.put(u.id, u);
        // The answer holds a fresh token so the app is signed in at once, and it also carries the
        // chosen password.
        return ok("Регистрация завершена", "user_id", u.id, "user_name", u.username, "token", store.issueToken(u),
                "temp_token", p.temp, "password", p.password);
    }

    /** Sends a new code for a sign-up or password change (by temp_token) or a number change (by user). */
    private Res resend(Req r, boolean byEmail) {
        // The pending entry is looked up by temp_token first; if that fails and the caller is
        // signed in, the user's number-change entry keyed "number:<id>" is used.
        Pending p = store.pending.get(r.str("temp_token"));
        if (p == null && r.user != null) p = store.pending.get("number:" + r.user.id);
        if (p == null) throw new Fail(404, "Код устарел, начните заново");
        int sent = byEmail ? p.emailSent : p.smsSent;
        // Example: after signUp smsSent is 1, and two SMS resends bring it to 3, so a third SMS
        // resend gets 429 with sms_limit_reached true. E-mail sends are counted separately in
        // emailSent.
        if (sent >= MAX_SENDS) {
            throw new Fail(429, byEmail ? "Превышен лимит отправки писем" : "Превышен лимит отправки SMS",
                    map("sms_limit_reached", true));
        }
        // The address stored in the pending entry is preferred; the request's email or mobile is
        // used only when the stored one is null or empty.
        String to = byEmail ? (p.email != null && !p.email.isEmpty() ? p.email : r.str("email"))
                : (p.mobile != null && !p.mobile.isEmpty() ? p.mobile : normMobile(r.str("mobile")));
        if (byEmail && !to.matches(EMAIL)) throw new Fail(400, "Неверный адрес e-mail");
        // A resend replaces the code, so any code sent before it no longer passes checkCode.
        p.code = Store.code();
        if (byEmail) p.emailSent++;
        else p.smsSent++;
        store.sendCode(to, p.code);
        return ok((byEmail ? "Код отправлен на " : "Код отправлен на номер ") + to, "temp_token", p.temp,
                "sms_limit_reached", false);
    }

    // ---------------------------------------------------------------- profile

    private Res logout(Req r) {
        // Only the token of this request is dropped; the user's other tokens stay valid.
        store.tokens.remove(r.token);
        return ok("Вы вышли из аккаунта");
    }

    private Res update(Req r) {
        User u = r.need();
        String email = r.str("email").trim();
        String mobile = normMobile(r.str("mobile"));
        // A new e-mail is saved at once without a code, and it is saved before the mobile branch,
        // which can return early.
        if (!email.isEmpty() && !email.equalsIgnoreCase(u.email)) {
            checkFree("email", email, null);
            u.email = email;
        }
        // A changed mobile is not saved here; it waits in a pending entry until confirmNumber gets
        // the code, and an empty mobile leaves the number as it is.
        if (!mobile.isEmpty() && !mobile.equals(u.mobile)) {
            checkFree("mobile", mobile, null);
            Pending p = new Pending();
            p.kind = "number";
            // The key is fixed per user, so a second number change replaces the first one's
            // pending entry and code.
            p.temp = "number:" + u.id;
            p.user = u.id;
            p.mobile = mobile;
            p.email = u.email;
            p.code = Store.code();
            p.smsSent = 1;
            store.pending.put(p.temp, p);
            store.sendCode(mobile, p.code);
            return ok("Код подтверждения отправлен на номер " + mobile);
        }
        return ok("Профиль сохранён");
    }

    private Res confirmNumber(Req r) {
        User u = r.need();
        Pending p = pending("number:" + u.id, "number");
        String mobile = normMobile(r.str("mobile"));
        // The mobile in this request is optional, but when given it must equal the number the code
        // was sent to.
        if (!mobile.isEmpty() && !mobile.equals(p.mobile)) throw new Fail(400, "Номер не совпадает с тем, на который выслан код");
        checkCode(p, r.str("code"));
        store.pending.remove(p.temp);
        u.mobile = p.mobile;
        return ok("Номер телефона изменён", "user_id", u.id, "user_name", u.username, "token", r.token);
    }

    private Res changePassword(Req r) {
        User u = r.need();
        if (!u.password.equals(r.str("current"))) throw new Fail(400, "Неверный текущий пароль");
        if (r.str("password1").length() < 6) throw new Fail(400, "Пароль должен быть не короче 6 символов");
        if (!r.str("password1").equals(r.str("password2"))) throw new Fail(400, "Пароли не совпадают");
        Pending p = new Pending();
        p.kind = "password";
        p.temp = Store.hex(16);
        p.user = u.id;
        p.password = r.str("password1");
        p.mobile = u.mobile;
        p.email = u.email;
        p.code = Store.code();
        p.smsSent = 1;
        store.pending.put(p.temp, p);
        store.sendCode(u.mobile, p.code);
        return ok("Код подтверждения отправлен на номер " + u.mobile, "temp_token", p.temp);
    }

    private Res confirmPassword(Req r) {
        User u = r.need();
        Pending p = pending(r.str("temp_token"), "password");
        // Both the token and the signed-in caller must match: a valid code sent for another user's
        // change is refused with 403.
        if (p.user != u.id) throw new Fail(403, "Код выдан другому пользователю");
        checkCode(p, r.str("code"));
        store.pending.remove(p.temp);
        u.password = p.password;
        // Every token this user holds is revoked, other sessions included, and then one new token
        // is issued for this answer.
        store.tokens.values().removeIf(id -> id == u.id);
        return ok("Пароль изменён", "user_id", u.id, "user_name", u.username, "token", store.issueToken(u),
                "temp_token", p.temp);
    }

    private Res avatar(Req r) {
        User u = r.need();
        Part part = r.part("file");
        if (part == null || part.data.length == 0) throw new Fail(400, "Файл не передан");
        // Empty files, files over ForumApi.MAX_UPLOADS bytes and non-image types are refused in
        // that order, with 400, 413 and 415.
        if (part.data.length > ForumApi.MAX_UPLOADS) throw new Fail(413, "Файл слишком большой: не более 2 МБ");
        if (!Store.typeOf(part).startsWith("image/")) throw new Fail(415, "Аватар должен быть изображением");
        Upload old = store.upload(u.avatar);
        // The previous upload is deleted only if it is an avatar that this user owns, so an avatar
        // name pointing at another upload leaves that upload alone.
        if (old != null && old.avatar && old.owner == u.id) store.uploads.remove(old.id);
        Upload up = store.saveUpload(u, part, true);
        u.avatar = up.name;
        return ok("Аватар обновлён", "avatar_url", up.name);
    }

    private Res warnings(Req r) {
        User u = r.need();
        List<Object> list = new ArrayList<>();
        for (Warning w : store.warnings) {
            if (w.user != u.id) continue;
            // The moderator's name fills both moderator_name and moderator_username.
            list.add(map("id", w.id, "moderator_name", store.name(w.moderator), "moderator_username", store.name(w.moderator),
                    "moderator_avatar", store.avatar(w.moderator), "date", fmt(w.date), "expire_date", fmt(w.expire),
                    "reason", w.reason, "reason_id", w.reasonId, "note", w.note, "quote", w.quote, "points", w.points));
        }
        return ok("", "warnings", list);
    }

    private Res saveNotifications(Req r) {
        User u = r.need();
        // Only settings the user already has are updated; other keys in the body are ignored, and
        // each value is read with getAsBoolean.
        for (String key : u.notify.keySet()) {
            if (r.body.has(key)) u.notify.put(key, r.body.get(key).getAsBoolean());
        }
        return ok("Настройки уведомлений сохранены");
    }

    private Res searchUsers(Req r) {
        User u = r.need();
        String query = r.str("query").trim().toLowerCase();
        if (query.isEmpty()) throw new Fail(400, "Введите имя пользователя");
        List<Object> found = new ArrayList<>();
        for (User x : store.users.values()) {
            // Matching is a case-insensitive substring test on usernames, and the caller is always
            // left out of the results.
            if (x.id != u.id && x.username.toLowerCase().contains(query)) {
                found.add(map("id", x.id, "name", x.username, "avatar", x.avatar, "group", x.group));
            }
        }
        return ok("", "users", found);
    }

    // ---------------------------------------------------------------- mail

    private Conversation conversation(int id, User u) {
        Conversation c = store.conversations.get(id);
        Member m = c == null ? null : c.members.get(u.id);
        // A missing conversation, a non-member and a member who has left all get the same 404.
        if (m == null || !m.active) throw new Fail(404, "Диалог не найден");
        return c;
    }

    private static long lastDate(Conversation c) {
        return c.messages.isEmpty() ? 0 : c.messages.get(c.messages.size() - 1).date;
    }

    private Res mail(Req r) {
        User u = r.need();
        List<Conversation> list = new ArrayList<>();
        for (Conversation c : store.conversations.values()) {
            Member m = c.members.get(u.id);
            if (m != null && m.active) list.add(c);
        }
        // Newest last message first; conversations with no messages get date 0 from lastDate and
        // sort to the end.
        list.sort(Comparator.comparingLong(AccountApi::lastDate).reversed());
        List<Object> result = new ArrayList<>();
        for (Conversation c : list) {
            // With no messages, the owner is shown as the sender.
            int sender = c.messages.isEmpty() ? c.owner : c.messages.get(c.messages.size() - 1).author;
            result.add(map("id", c.id, "title", c.title, "sender_name", store.name(sender), "send_date", fmt(lastDate(c)),
                    "avatar", store.avatar(sender), "unread", c.members.get(u.id).unread));
        }
        return ok("", "messages", result);
    }

    private Res conversation(Req r) {
        User u = r.need();
        Conversation c = conversation(r.id(1), u);
        Member me = c.members.get(u.id);
        // A banned member is still active and still sees the conversation in mail, but cannot open
        // it. The unread flag and read time are set only after this check passes.
        if (me.banned) throw new Fail(403, "Вы заблокированы в этом диалоге");
        me.unread = false;
        me.readTime = now();
        List<Object> members = new ArrayList<>();
        for (Member m : c.members.values()) {
            members.add(map("id", m.user, "username", store.name(m.user), "avatar", store.avatar(m.user), "active", m.active,
                    "read_time", fmt(m.readTime), "banned", m.banned, "has_unread", m.unread));
        }
        List<Object> messages = new ArrayList<>();
        for (Message msg : c.messages) {
            messages.add(map("msg_id", msg.id, "message_date", fmt(msg.date), "username", store.name(msg.author),
                    "avatar", store.avatar(msg.author), "content", store.content(msg.content)));
        }
        return ok("", "owner", c.owner == u.id, "members", members, "messages", messages, "title", c.title,
                "max_mass_pm", MAX_MEMBERS, "ignore_notifications", me.mute);
    }

    private Res send(Req r) {
        User u = r.need();
        String content = r.str("content").trim();
        if (content.isEmpty()) throw new Fail(400, "Сообщение не может быть пустым");
        Conversation c;
        int topicId = r.num("topic_id");
        // A topic_id above zero means a reply to an existing conversation; otherwise a new
        // conversation is started with the named user, and a title is required.
        if (topicId > 0) {
            c = conversation(topicId, u);
            if (c.members.get(u.id).banned) throw new Fail(403, "Вы заблокированы в этом диалоге");
        } else {
            User to = store.user(r.str("username"));
            if (to == null) throw new Fail(404, "Пользователь не найден");
            if (to.id == u.id) throw new Fail(400, "Нельзя отправить сообщение самому себе");
            String title = r.str("title").trim();
            if (title.isEmpty()) throw new Fail(400, "Введите тему сообщения");
            c = new Conversation();
            c.id = store.next("conversation");
            c.title = title;
            c.owner = u.id;
            // A new conversation has exactly two members, the sender and the recipient.
            for (int id : new int[]{u.id, to.id}) {
                Member m = new Member();
                m.user = id;
                c.members.put(id, m);
            }
            store.conversations.put(c.id, c);
        }
        Message msg = new Message();
        msg.id = store.next("message");
        msg.author = u.id;
        msg.date = now();
        msg.content = content;
        c.messages.add(msg);
        // Every member except the author is marked unread, and the author's own flag is cleared.
        for (Member m : c.members.values()) m.unread = m.user != u.id;
        for (JsonElement e : Store.array(r.body, "attachments")) {
            Upload up = e.isJsonPrimitive() ? store.uploads.get(e.getAsInt()) : null;
            // Only non-avatar uploads owned by the sender are marked with post -1; ids that are
            // unknown, not primitives or belong to someone else are skipped without an error.
            if (up != null && up.owner == u.id && !up.avatar) up.post = -1;
        }
        return ok("Сообщение отправлено", "comment_id", msg.id, "topic_id", c.id);
    }

    private Res toggleNotifications(Req r) {
        User u = r.need();
        Member m = conversation(r.num("topic_id"), u).members.get(u.id);
        // Each call flips the mute flag, so two calls put it back where it was.
        m.mute = !m.mute;
        return ok(m.mute ? "Уведомления о диалоге отключены" : "Уведомления о диалоге включены");
    }

    private Conversation owned(int id, User u) {
        Conversation c = conversation(id, u);
        if (c.owner != u.id) throw new Fail(403, "Это может сделать только создатель диалога");
        return c;
    }

    private Res addMember(Req r) {
        User u = r.need();
        Conversation c = owned(r.num("topic_id"), u);
        User who = store.users.get(r.num("user_id"));
        if (who == null) throw new Fail(404, "Пользователь не найден");
        Member m = c.members.get(who.id);
        if (m != null && m.active) throw new Fail(400, who.username + " уже участвует в диалоге");
        // Only active members count toward MAX_MEMBERS, so members who have left free a place.
        long active = c.members.values().stream().filter(x -> x.active).count();
        if (active >= MAX_MEMBERS) throw new Fail(400, "В диалоге не может быть больше " + MAX_MEMBERS + " участников");
        // A member who left earlier keeps their record, which is reused and made active again
        // instead of being added twice.
        if (m == null) {
            m = new Member();
            m.user = who.id;
            c.members.put(who.id, m);
        }
        m.active = true;
        m.unread = true;
        return ok(who.username + " добавлен в диалог");
    }

    private Res ban(Req r) {
        User u = r.need();
        Conversation c = owned(r.id(1), u);
        Member m = c.members.get(r.id(3));
        if (m == null) throw new Fail(404, "Участник не найден");
        // The target must have a member record but need not be active; the owner cannot ban
        // themself.
        if (m.user == u.id) throw new Fail(400, "Нельзя заблокировать себя");
        // Group 2 of the route decides the action: "ban" sets the flag and "unban" clears it.
        m.banned = r.m.group(2).equals("ban");
        return ok(m.banned ? store.name(m.user) + " заблокирован в диалоге" : store.name(m.user) + " разблокирован");
    }

    private Res leave(Req r) {
        User u = r.need();
        // Leaving only marks the member inactive and keeps the record, so addMember can bring them
        // back.
        conversation(r.id(1), u).members.get(u.id).active = false;
        return ok("Вы покинули диалог");
    }

    private Res deleteMessage(Req r) {
        User u = r.need();
        for (Conversation c : store.conversations.values()) {
            for (Message msg : c.messages) {
                if (msg.id != r.id(1)) continue;
                Member m = c.members.get(u.id);
                // A match in a conversation the caller is not an active member of ends that
                // conversation's scan, and the search then goes on to the next one, ending in 404
                // if nothing else matches.
                if (m == null || !m.active) break;
                if (msg.author != u.id) throw new Fail(403, "Удалить можно только своё сообщение");
                // Removing inside the loop is fine here because the method returns at once.
                c.messages.remove(msg);
                return ok("Сообщение удалено");
            }
        }
        throw new Fail(404, "Сообщение не найдено");
    }
}
