package io.meldatix.dieselmobile;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import io.meldatix.dieselmobile.host.Host;
import io.meldatix.dieselmobile.host.ServerTest;
import io.meldatix.dieselmobile.server.Store;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.views.ConversationInfoActivity;
import io.meldatix.dieselmobile.views.MailMessagesActivity;
import io.meldatix.dieselmobile.views.MainActivity;
import io.meldatix.dieselmobile.views.WarningsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Mail (J35, J37-J40) against the stand-in server. The tests share one server, so each works with
 * its own users and conversations: Dinara's badge, the Moderator's conversation 2, Aibek's messages
 * to Nurlan and the Moderator, conversation 1 for the members, and Timur's empty mailbox.
 */
public class MailTest extends ServerTest {

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A session for that user, as a login leaves it. */
    private static void loggedInAs(String username) {
        String token = "mail-test-" + username;
        synchronized (server.store()) {
            server.store().tokens.put(token, server.store().user(username).id);
        }
        DataStorage.setToken(token);
        DataStorage.setUsername(username);
    }

    private static Store.Conversation conversation(String title) {
        synchronized (server.store()) {
            for (Store.Conversation c : server.store().conversations.values()) {
                if (c.title.equals(title)) return c;
            }
        }
        return null;
    }

    /** J37: a login counts the unread conversations for the mail tab's badge; the tab lists them and finds users. */
    @Test
    public void mailboxAfterLoginShowsBadgeConversationsAndFoundUsers() {
        DataStorage.logOut(); // the app's storage outlives a test
        Host host = new Host().start();
        host.tap("menu_settings");
        host.row(null, 1); // log in
        host.type("username", "Dinara").type("password", "dinara123").tap("login");

        int unread = 0;
        synchronized (server.store()) {
            int dinara = server.store().user("Dinara").id;
            for (Store.Conversation c : server.store().conversations.values()) {
                Store.Member m = c.members.get(dinara);
                if (m != null && m.active && m.unread) unread++;
            }
        }
        assertTrue(unread > 0);
        assertEquals(MainActivity.class, host.activity().getClass());
        ViewGroup mailTab = (ViewGroup) host.find("menu_mail");
        TextView badge = (TextView) mailTab.getChildAt(mailTab.getChildCount() - 1); // added last by updateMailBadge
        assertTrue(badge.isShown());
        assertEquals(String.valueOf(unread), badge.getText().toString());
        host.tap("menu_mail");
        assertTrue(host.shows("Вопрос по Prado"));

        host.search("search", "Nurl");
        assertTrue(logged("POST /api/v1/profile/search"));
        assertTrue(host.shows("name: Nurlan"));
        assertFalse(host.shows("Вопрос по Prado"));
    }

    /** J37: with an empty mailbox the users found by the mail tab's search still show. */
    @Test
    public void emptyMailboxSearchShowsFoundUsers() {
        loggedInAs("Timur");
        Host host = new Host().start(MainActivity.newMailInstance(context(), 0, null));
        assertTrue(host.shows("Нет переписок"));

        host.search("search", "Din");
        assertTrue(host.shows("name: Dinara"));
    }

    /** J37: a letter typed while the search for the text before it is on its way does not end the new search with an error. */
    @Test
    public void mailboxSearchTypedOnWhileSearching() throws InterruptedException {
        loggedInAs("Timur");
        Host host = new Host().start(MainActivity.newMailInstance(context(), 0, null));
        host.search("search", "Di");
        typeOnWhileSearching(host, "Din", "Dina");
        host.settle();
        assertTrue(host.shows("name: Dinara"));
    }

    /**
     * Types first into the search field, lets its search go out and its answer come in, then types next before the
     * answer is handed to the screen: the first search is cancelled, and no error shows while the next one waits.
     */
    private static void typeOnWhileSearching(Host host, String first, String next) throws InterruptedException {
        TextView field = (TextView) host.find("search_src_text");
        field.setText(first);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Thread.sleep(1500);
        field.setText(next);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(host.shows(context().getString(R.string.error_message)));
    }

    /** J38: a conversation opened from a push (mail tab, then the conversation) takes a reply, and one's own message is deleted. */
    @Test
    public void conversationTakesReplyAndDeletesOwnMessage() {
        loggedInAs("Moderator");
        Host host = new Host().start(MainActivity.newMailInstance(context(), 2, "Предупреждение за флуд"));
        assertEquals(MailMessagesActivity.class, host.activity().getClass());
        assertTrue(host.shows("Вам выдано предупреждение за флуд"));

        host.tap("sendComment");
        assertTrue(host.shows("toast: Введите текст сообщения"));
        host.type("comment", "Уточнение к предупреждению").tap("sendComment");
        assertTrue(host.shows("text: Уточнение к предупреждению"));
        assertEquals(2, conversation("Предупреждение за флуд").messages.size());

        // The first message is the Moderator's own opener, whose options are hidden: the reply's are the first shown.
        host.tap("options", 0);
        host.row(null, 2); // answer, quote, delete
        host.tap("button1");
        assertTrue(logged("DELETE /api/v1/message/"));
        assertFalse(host.shows("Уточнение к предупреждению"));
        assertEquals(1, conversation("Предупреждение за флуд").messages.size());
    }

    /** J38: after one's own message is deleted, an empty message that now takes its row shows none of its text. */
    @Test
    public void emptyMessageTakingDeletedRowShowsNoOldText() {
        synchronized (server.store()) {
            int nurlan = server.store().user("Nurlan").id, dinara = server.store().user("Dinara").id;
            Store.Conversation c = new Store.Conversation();
            c.id = 901;
            c.owner = dinara;
            c.title = "Пустое сообщение";
            for (int user : new int[]{dinara, nurlan}) {
                Store.Member member = new Store.Member();
                member.user = user;
                c.members.put(user, member);
            }
            String[] texts = {"Первое сообщение", "Сообщение на удаление", ""};
            int[] authors = {dinara, nurlan, dinara};
            for (int i = 0; i < texts.length; i++) {
                Store.Message m = new Store.Message();
                m.id = 9011 + i;
                m.author = authors[i];
                m.date = System.currentTimeMillis() - (texts.length - i) * 60000L;
                m.content = texts[i];
                c.messages.add(m);
            }
            server.store().conversations.put(c.id, c);
        }
        loggedInAs("Nurlan");
        Host host = new Host().start(MainActivity.newMailInstance(context(), 901, "Пустое сообщение"));
        assertTrue(host.shows("Сообщение на удаление"));

        host.tap("options", 1); // Dinara's first message, then Nurlan's own
        host.row(null, 2); // answer, quote, delete
        host.tap("button1");
        assertTrue(logged("DELETE /api/v1/message/9012"));
        assertFalse(host.shows("Сообщение на удаление"));
        assertFalse("the empty message's row shows no text", host.shows("row 1 | text:"));
    }

    /** J39: "new message" finds the recipient; the form's own check turns away empty fields; the message starts a conversation. */
    @Test
    public void newMessageToFoundUserStartsConversation() throws InterruptedException {
        loggedInAs("Aibek");
        Host host = new Host().start(MainActivity.newMailInstance(context(), 0, null));
        host.menu("new_message");
        host.type("search_src_text", "Nu");
        typeOnWhileSearching(host, "Nur", "Nurl");
        host.settle();
        host.tap("startConversation");

        host.tap("sendComment");
        assertTrue(host.shows("toast: Заполните все поля"));
        assertFalse(logged("POST /api/v1/message/send/ [Aibek]"));

        host.type("header", "Ремонт форсунок").type("comment", "Когда можно подъехать?").tap("sendComment");
        Store.Conversation c = conversation("Ремонт форсунок");
        assertNotNull(c);
        synchronized (server.store()) {
            assertTrue(c.members.containsKey(server.store().user("Nurlan").id));
        }
        assertEquals(MainActivity.class, host.activity().getClass());
        assertTrue(host.shows("title: Ремонт форсунок"));
    }

    /**
     * J40: the owner adds a member, bans and unbans them, mutes the conversation and leaves it; Back from the info
     * returns to the conversation, leaving returns to the mailbox without it.
     */
    @Test
    public void ownerManagesMembersMutesAndLeaves() {
        loggedInAs("Aibek");
        Host host = new Host().start(MainActivity.newMailInstance(context(), 1, "Вопрос по Prado"));
        host.menu("conversation_info").back();
        assertEquals(MailMessagesActivity.class, host.activity().getClass());
        host.menu("conversation_info");
        assertEquals(ConversationInfoActivity.class, host.activity().getClass());
        Store.Conversation c = conversation("Вопрос по Prado");
        int nurlan;
        synchronized (server.store()) {
            nurlan = server.store().user("Nurlan").id;
        }

        host.row(null, 3); // invite
        host.type("search_src_text", "Nurl").tap("startConversation").collapse();
        assertTrue(host.shows("name: Nurlan"));
        assertTrue(c.members.get(nurlan).active);

        host.tap("button", 1);
        assertTrue(c.members.get(nurlan).banned);
        assertTrue(host.shows("Разблокировать"));
        host.tap("button", 1);
        assertFalse(c.members.get(nurlan).banned);

        host.row(null, 6); // notifications
        assertTrue(host.shows("switchOption:  [off]"));
        synchronized (server.store()) {
            assertTrue(c.members.get(server.store().user("Aibek").id).mute);
        }

        host.row(null, 7); // leave
        assertTrue(logged("DELETE /api/v1/mail_topic/1"));
        assertEquals(MainActivity.class, host.activity().getClass());
        assertTrue(host.shows("title: Предупреждение за флуд"));
        assertFalse(host.shows("Вопрос по Prado"));
    }

    /** J35: my warnings (one without a quote or a note), and a private message to the moderator who gave one. */
    @Test
    public void warningsLeadToMessageToModerator() {
        synchronized (server.store()) { // a third warning, without a quote or a note
            Store.Warning w = new Store.Warning();
            w.id = 901;
            w.user = server.store().user("Aibek").id;
            w.moderator = server.store().user("Moderator").id;
            w.date = System.currentTimeMillis();
            w.expire = w.date + 86400000L;
            w.reason = "Оффтоп";
            w.points = 1;
            server.store().warnings.add(w);
        }
        loggedInAs("Aibek");
        Host host = new Host().start(new Intent(context(), WarningsActivity.class));
        assertTrue(host.shows("Оскорбление участников"));
        assertTrue(host.shows("Флуд"));

        host.tap("messageButton");
        assertTrue(host.shows("username: Moderator"));
        host.type("header", "О предупреждении").type("comment", "Прошу пояснить").tap("sendComment");
        Store.Conversation c = conversation("О предупреждении");
        assertNotNull(c);
        synchronized (server.store()) {
            assertTrue(c.members.containsKey(server.store().user("Moderator").id));
        }
        assertEquals(WarningsActivity.class, host.activity().getClass());
        host.scroll(null);
        assertTrue(host.shows("Причина: Оффтоп"));
    }
}
