/*
 * Part of the stand-in forum server (see ForumServer): paid topic services checked against the balance,
 * balance top-ups (a stand-in bank page under /bank/demir and a stand-in of the Mobilnik acquiring API
 * under /mobilnik/), receipts and payment history. Every payment is declined and the balance never rises
 * unless a test sets ForumServer.Billing.paid.
 */
package io.meldatix.dieselmobile.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.meldatix.dieselmobile.server.ForumServer.Billing;
import io.meldatix.dieselmobile.server.ForumServer.Fail;
import io.meldatix.dieselmobile.server.ForumServer.Req;
import io.meldatix.dieselmobile.server.ForumServer.Res;
import io.meldatix.dieselmobile.server.Store.Payment;
import io.meldatix.dieselmobile.server.Store.Topic;
import io.meldatix.dieselmobile.server.Store.User;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static io.meldatix.dieselmobile.server.ForumServer.esc;
import static io.meldatix.dieselmobile.server.ForumServer.html;
import static io.meldatix.dieselmobile.server.ForumServer.json;
import static io.meldatix.dieselmobile.server.ForumServer.map;
import static io.meldatix.dieselmobile.server.ForumServer.ok;
import static io.meldatix.dieselmobile.server.Store.DAY;
import static io.meldatix.dieselmobile.server.Store.fmt;
import static io.meldatix.dieselmobile.server.Store.money;
import static io.meldatix.dieselmobile.server.Store.now;

/**
 * Plays both the forum's payment side and the two payment providers inside one process, so no
 * money moves: a completed top-up only adds to the in-memory balance in Store, and paid services
 * only change fields on the Topic.
 */
final class PayApi {
    static final String UP = "topic-upper", HIGHLIGHT = "topic-colorizer", PIN = "search-highlights";
    static final int UP_PRICE = 10, HIGHLIGHT_PRICE = 20, PIN_PRICE = 30;

    private final ForumServer server;
    private final Store store;
    private final String secret = Store.hex(32);
    private final Map<String, Map<String, Object>> jobs = new HashMap<>();

    PayApi(ForumServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    void register() {
        String services = "(" + UP + "|" + HIGHLIGHT + "|" + PIN + ")";
        server.api("GET", "services", r -> ok("", "services", List.of(
                map("id", 1, "name", "Поднятие темы", "description", "Тема поднимается наверх раздела каждый день в выбранное время",
                        "icon", "", "url", "", "native", true),
                map("id", 2, "name", "Выделение темы", "description", "Тема выделяется цветом в списке тем раздела",
                        "icon", "", "url", "", "native", true),
                map("id", 3, "name", "Закрепление в поиске", "description", "Тема показывается первой в результатах поиска",
                        "icon", "", "url", "", "native", true))));
        server.api("GET", "services/" + services, this::serviceInfo);
        server.api("POST", "services/" + services, r -> service(r, "add"));
        server.api("POST", "services/" + services + "/update", r -> service(r, "update"));
        server.api("POST", "services/" + services + "/cancel", r -> service(r, "cancel"));
        server.api("POST", "payment/demirbank", this::demirSettings);
        server.api("GET", "payment/demirbank/(\\d+)", this::receipt);
        server.api("POST", "payment/mobilnik", this::mobilnikSettings);
        server.api("GET", "profile/payment_history", this::history);
        server.raw("POST", "/bank/demir/?", this::bankPage);
        server.raw("GET", "/bank/demir/(ok|fail)/(\\w+)/?", r -> html(200, "<title>Оплата</title></head><body><p>"
                + (r.m.group(1).equals("ok") ? "Оплата прошла успешно." : "Оплата не прошла.") + "</p></body>"));
        server.raw("POST", "/mobilnik/open/acquiring\\.create_order/?", this::createOrder);
        server.raw("POST", "/mobilnik/open/user\\.send_otp/?", this::sendOtp);
        server.raw("POST", "/mobilnik/open/acquiring\\.pay_order/?", this::payOrder);
        server.raw("POST", "/mobilnik/open/card\\.commit/?", r -> commit(r, Req.str(r.body, "acquiring_id"), true));
        server.raw("POST", "/mobilnik/user/card\\.commit/?", r -> commit(r, Req.str(r.body, "TransId"), false));
        server.raw("POST", "/mobilnik/call/job\\.check/?", this::checkJob);
    }

    // ---------------------------------------------------------------- services

    private static String serviceName(String kind) {
        return kind.equals(UP) ? "Поднятие темы" : kind.equals(HIGHLIGHT) ? "Выделение темы" : "Закрепление в поиске";
    }

    private static boolean active(Topic t, String kind) {
        return kind.equals(UP) ? t.upActive : (kind.equals(HIGHLIGHT) ? t.highlightUntil : t.pinUntil) > now();
    }

    private static int daysLeft(Topic t, String kind) {
        long until = kind.equals(HIGHLIGHT) ? t.highlightUntil : kind.equals(PIN) ? t.pinUntil : 0;
        return until > now() ? (int) ((until - now() + DAY - 1) / DAY) : 0;
    }

    private Res serviceInfo(Req r) {
        User u = r.need();
        String kind = r.m.group(1);
        List<Object> topics = new ArrayList<>();
        for (Topic t : store.topics.values()) {
            if (t.author != u.id) continue;
            topics.add(map("active", active(t, kind), "time", kind.equals(UP) && !t.upTime.isEmpty() ? t.upTime : "12:00:00",
                    "topic_id", t.id, "title", t.title, "forum_id", t.forum, "duration", daysLeft(t, kind)));
        }
        String price = kind.equals(UP) ? "Подключение поднятия — " + UP_PRICE + " сом"
                : serviceName(kind) + " — " + (kind.equals(HIGHLIGHT) ? HIGHLIGHT_PRICE : PIN_PRICE) + " сом в сутки, от 1 до 10 суток";
        return ok("", "balance", u.balance, "price_info", price, "topics", topics);
    }

    private Res service(Req r, String action) {
        User u = r.need();
        String kind = r.m.group(1);
        Topic t = store.topics.get(r.num("topic_id"));
        if (t == null) throw new Fail(404, "Тема не найдена");
        if (t.author != u.id) throw new Fail(403, "Услугу можно подключить только для своей темы");
        boolean on = active(t, kind);
        String name = serviceName(kind);
        if (action.equals("cancel")) {
            if (!on) throw new Fail(400, "Услуга «" + name + "» не подключена");
            if (kind.equals(UP)) t.upActive = false;
            else if (kind.equals(HIGHLIGHT)) t.highlightUntil = 0;
            else t.pinUntil = 0;
            return ok("Услуга «" + name + "» отключена");
        }
        if (action.equals("add") && on) throw new Fail(409, "Услуга «" + name + "» уже подключена");
        if (action.equals("update") && !on) throw new Fail(400, "Услуга «" + name + "» не подключена");
        if (kind.equals(UP)) {
            String time = r.str("time").trim();
            if (!time.matches("([01]\\d|2[0-3]):[0-5]\\d(:00)?")) throw new Fail(400, "Укажите время поднятия");
            if (action.equals("add")) charge(u, UP_PRICE, name, t);
            t.upActive = true;
            t.upTime = time.length() == 5 ? time + ":00" : time;
            return ok(action.equals("add") ? "Поднятие темы подключено" : "Время поднятия изменено");
        }
        int days = r.num("duration");
        if (days < 1 || days > 10) throw new Fail(400, "Срок услуги — от 1 до 10 суток");
        int extra = days - daysLeft(t, kind);
        if (extra > 0) charge(u, extra * (kind.equals(HIGHLIGHT) ? HIGHLIGHT_PRICE : PIN_PRICE), name, t);
        long until = now() + days * DAY;
        if (kind.equals(HIGHLIGHT)) t.highlightUntil = until;
        else t.pinUntil = until;
        return ok("Услуга «" + name + "» подключена на " + days + " сут.");
    }

    private void charge(User u, double price, String name, Topic t) {
        if (u.balance < price) {
            throw new Fail(402, "Недостаточно средств на балансе: нужно " + money(price) + " сом, на счёте "
                    + money(u.balance) + " сом. Пополните счёт");
        }
        u.balance -= price;
        Payment p = payment(u, "service", -price);
        p.status = "completed";
        p.done = now();
        p.reason = "Оплата услуги «" + name + "», тема №" + t.id;
    }

    // ---------------------------------------------------------------- top-ups

    private Payment payment(User u, String provider, double amount) {
        Payment p = new Payment();
        p.id = store.next("payment");
        p.user = u.id;
        p.provider = provider;
        p.amount = amount;
        p.created = now();
        p.oid = (provider.equals("demirbank") ? "DM" : "MB") + p.id;
        store.payments.put(p.id, p);
        return p;
    }

    private Payment topUp(Req r, String provider) {
        User u = r.need();
        int amount = r.num("amount");
        if (amount < 1 || amount > 100000) throw new Fail(400, "Сумма пополнения — от 1 до 100000 сом");
        return payment(u, provider, amount);
    }

    private static String reason(Payment p) {
        if (p.provider.equals("service")) return p.reason;
        String via = p.provider.equals("demirbank") ? "Пополнение счёта через Demir Bank" : "Пополнение счёта через Мобильник";
        switch (p.status) {
            case "completed":
                return via;
            case "failed":
                return via + ": отклонено (" + p.reason + ")";
            default:
                return via + ": ожидает оплаты";
        }
    }

    private void complete(Payment p) {
        p.status = "completed";
        p.done = now();
        p.transaction = Store.hex(6).toUpperCase(Locale.ROOT);
        store.users.get(p.user).balance += p.amount;
        server.log("Payment " + p.oid + " completed: +" + money(p.amount) + " сом");
    }

    private void decline(Payment p, String why) {
        p.status = "failed";
        p.done = now();
        p.transaction = Store.hex(6).toUpperCase(Locale.ROOT);
        p.reason = why;
        server.log("Payment " + p.oid + " declined: " + why);
    }

    private String hash(Payment p, String okUrl, String failUrl) {
        try {
            String plain = "stand-in" + p.oid + money(p.amount) + okUrl + failUrl + "Auth" + "" + p.rnd + secret;
            byte[] digest = MessageDigest.getInstance("SHA-512").digest(plain.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Res demirSettings(Req r) {
        Payment p = topUp(r, "demirbank");
        p.rnd = Store.hex(8);
        String okUrl = store.base + "bank/demir/ok/" + p.oid;
        String failUrl = store.base + "bank/demir/fail/" + p.oid;
        Map<String, Object> data = map("islemtipi", "Auth", "oid", p.oid, "clientid", "stand-in", "rnd", p.rnd,
                "currency", "417", "store_key", "", "lang", "ru", "taksit", "", "hash", hash(p, okUrl, failUrl),
                "failUrl", failUrl, "okUrl", okUrl, "bank_base_url", store.base + "bank/demir",
                "amount", String.format(Locale.ROOT, "%.2f", p.amount), "transaction_type", "Auth",
                "storetype", "3d_pay_hosting", "account_number", String.valueOf(store.users.get(p.user).account),
                "refreshtime", 5);
        return json(200, map("data", data, "errors", List.of()));
    }

    /** The stand-in bank page the app's web view posts the payment form to. */
    private Res bankPage(Req r) {
        Map<String, String> form = r.form();
        Payment p = null;
        for (Payment x : store.payments.values()) if (x.oid.equals(form.getOrDefault("oid", ""))) p = x;
        String failUrl = form.getOrDefault("failUrl", "");
        if (p == null || !p.provider.equals("demirbank")
                || !hash(p, form.getOrDefault("okUrl", ""), failUrl).equals(form.getOrDefault("hash", ""))) {
            return html(400, "<title>Ошибка</title></head><body><p>Неверные параметры платежа.</p>"
                    + (failUrl.isEmpty() ? "" : "<a href=\"" + esc(failUrl) + "\">Вернуться</a>") + "</body>");
        }
        if (p.status.equals("pending")) {
            // No card details are asked for here: the form post alone settles a pending payment,
            // and a payment already settled keeps its status on a repeated post.
            if (Billing.paid) complete(p);
            else decline(p, "банк отклонил операцию");
        }
        String target = p.status.equals("completed") ? form.getOrDefault("okUrl", "") : failUrl;
        String text = p.status.equals("completed") ? "Оплата прошла успешно." : "Банк отклонил платёж.";
        return html(200, "<title>Оплата</title><meta http-equiv=\"refresh\" content=\"0;url=" + esc(target) + "\">"
                + "</head><body><p>" + text + "</p><a href=\"" + esc(target) + "\">Вернуться в приложение</a></body>");
    }

    /** The bank's slip of a Demir payment it has processed; a declined one shows nothing paid. */
    private Res receipt(Req r) {
        User u = r.need();
        Payment p = store.payments.get(r.id(1));
        if (p == null || p.user != u.id || !p.provider.equals("demirbank")) throw new Fail(404, "Платёж не найден");
        if (p.status.equals("pending")) throw new Fail(404, "Платёж ещё не обработан банком");
        boolean paid = p.status.equals("completed");
        String sum = String.format(Locale.ROOT, "%.2f", p.amount);
        return ok("", "reciept", map("reason", paid ? "Пополнение счёта" : "Пополнение счёта: отклонено (" + p.reason + ")",
                "transaction_id", p.transaction, "masked_pan", "**** **** **** ****", "account_number", String.valueOf(u.account),
                "order_id", p.oid, "transaction_date", fmt(p.done), "total_before_tax", sum,
                "grand_total", paid ? sum : "0.00", "estimated_tax", "0.00"));
    }

    private Res history(Req r) {
        User u = r.need();
        List<Object> list = new ArrayList<>();
        List<Payment> mine = new ArrayList<>();
        for (Payment p : store.payments.values()) if (p.user == u.id) mine.add(0, p);
        for (Payment p : mine) {
            list.add(map("reason", reason(p), "created", fmt(p.created), "money", p.amount, "currency", "сом",
                    "payment_id", p.id, "show_receipt", p.provider.equals("demirbank") && !p.status.equals("pending")));
        }
        return ok("", "payments", list);
    }

    // ---------------------------------------------------------------- Mobilnik

    private Res mobilnikSettings(Req r) {
        Payment p = topUp(r, "mobilnik");
        String header = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}");
        String payload = b64(ForumServer.GSON.toJson(map("order_id", p.oid, "amount", p.amount,
                "account", store.users.get(p.user).account, "iat", p.created / 1000)));
        return ok("", "payment", map("jwt", header + "." + payload + "." + sign(header + "." + payload)));
    }

    private static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Payment mobilnikPayment(String id) {
        for (Payment p : store.payments.values()) if (p.provider.equals("mobilnik") && p.oid.equals(id)) return p;
        return null;
    }

    private static Res sdk(Object... kv) {
        return json(200, map(kv));
    }

    private Res createOrder(Req r) {
        String[] parts = Req.str(r.body, "jwt").split("\\.");
        if (parts.length != 3 || !sign(parts[0] + "." + parts[1]).equals(parts[2])) {
            return sdk("result", 1, "message", "Неверный токен заказа");
        }
        JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]),
                StandardCharsets.UTF_8)).getAsJsonObject();
        Payment p = mobilnikPayment(Req.str(claims, "order_id"));
        if (p == null || !p.status.equals("pending")) return sdk("result", 2, "message", "Заказ не найден или уже оплачен");
        return sdk("result", 0, "payment_id", p.oid, "amount", p.amount);
    }

    private Res sendOtp(Req r) {
        Payment p = mobilnikPayment(Req.str(r.body, "payment_id"));
        if (p == null) return sdk("result", 2, "message", "Заказ не найден");
        String phone = Req.str(r.body, "phonenumber").replaceAll("\\D", "");
        if (phone.length() < 9) return sdk("result", 3, "message", "Неверный номер телефона");
        p.otp = Store.code();
        // Store.sendCode only records the code in Store.codes and writes it to the server log; no
        // SMS goes out, so a test has to read the code from either place.
        store.sendCode(phone, p.otp);
        return sdk("result", 0, "message", "Код отправлен");
    }

    /** Answers with a job id; call/job.check/ then gives the outcome in the shape each SDK path reads. */
    private Res payOrder(Req r) {
        Payment p = mobilnikPayment(Req.str(r.body, "payment_id"));
        if (p == null || !p.status.equals("pending")) return sdk("result", 2, "message", "Заказ не найден или уже оплачен");
        boolean card = r.body.has("card");
        Map<String, Object> outcome;
        if (!card && !Req.str(r.body, "otp").trim().equals(p.otp)) {
            outcome = map("result", 3, "status", -1, "message", "Неверный код из SMS");
        } else if (Billing.paid) {
            complete(p);
            outcome = map("result", 0, "status", 1, "message", "Оплата прошла успешно");
        } else {
            String why = card ? "банк-эмитент отклонил операцию по карте" : "недостаточно средств на счёте Мобильник";
            decline(p, why);
            // The card path reads a status other than 1 as failure; the phone path reads a non-zero result.
            outcome = map("result", card ? 0 : 4, "status", -1, "message", "Платёж отклонён: " + why);
        }
        String job = "J" + Store.hex(6);
        jobs.put(job, outcome);
        return sdk("result", 0, "job_id", job, "status", 0);
    }

    private Res checkJob(Req r) {
        Map<String, Object> outcome = jobs.get(Req.str(r.body, "job_id"));
        if (outcome == null) return sdk("result", 1, "status", -1, "message", "Задача не найдена");
        return json(200, outcome);
    }

    /** 3-D Secure commits: the acquiring id is the order id; declined unless Billing.paid. */
    private Res commit(Req r, String id, boolean open) {
        Payment p = mobilnikPayment(id);
        if (p != null && p.status.equals("pending")) {
            if (Billing.paid) complete(p);
            else decline(p, "3-D Secure: операция отклонена");
        }
        if (p != null && p.status.equals("completed")) return sdk("result", 0, "status", 1);
        // open/card.commit/ reads "status"; user/card.commit/ only reads "result".
        return open ? sdk("result", 0, "status", -1, "message", "Операция отклонена")
                : sdk("result", 4, "message", "Операция отклонена");
    }
}
