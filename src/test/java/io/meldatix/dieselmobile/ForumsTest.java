package io.meldatix.dieselmobile;

import android.content.Intent;
import android.net.Uri;
import android.widget.NumberPicker;

import com.facebook.drawee.view.SimpleDraweeView;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import io.meldatix.dieselmobile.host.Host;
import io.meldatix.dieselmobile.host.ServerTest;
import io.meldatix.dieselmobile.server.Store;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.views.AnnounceActivity;
import io.meldatix.dieselmobile.views.CheckUrlActivity;
import io.meldatix.dieselmobile.views.ForumActivity;
import io.meldatix.dieselmobile.views.MainActivity;
import io.meldatix.dieselmobile.views.PicturePagerActivity;
import io.meldatix.dieselmobile.views.TopicActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 3: the main screen, forums, announcements, topics, quick reply, pictures and links (J3-J9, J14, J18, J50). */
public class ForumsTest extends ServerTest {

    /** Logs in with the server's own user data: a session of the server's, as the login screen would leave it. */
    private static void logIn(String name) {
        Store store = server.store();
        String token = "forums-test-" + name;
        store.tokens.put(token, store.user(name).id);
        DataStorage.setToken(token);
        DataStorage.setUsername(name);
    }

    /** Opens forum 10 from the sections list. */
    private static Host openDieselForum() {
        return new Host().start().row(null, 1).click("Дизельные двигатели");
    }

    /** Opens topic 300 (25 posts) in forum 30. */
    private static Host openTopic300() {
        return new Host().start().row(null, 3).click("Курилка").click("Знакомство: кто на чём ездит");
    }

    /** J3: the sections come from the server; a section opens to its forums, a forum opens above the list and back returns. */
    @Test
    public void sectionsOpenToForums() {
        Host host = new Host().start();
        assertTrue(logged("GET /api/v1/forum/"));
        assertTrue(host.shows("Техника и ремонт") && host.shows("Общение"));
        assertFalse(host.shows("Дизельные двигатели"));
        host.row(null, 1);
        assertTrue(host.shows("Дизельные двигатели") && host.shows("Правила форума"));
        host.click("Дизельные двигатели");
        assertTrue(host.shows("Турбины и наддув"));
        host.back();
        assertEquals(MainActivity.class, host.activity().getClass());
        assertFalse(host.shows("Турбины и наддув"));
    }

    /** J4: scrolling to the end of a forum loads its next page; a filter reloads it with only the matching topics. */
    @Test
    public void forumPagesAndFilter() {
        logIn("Aibek");
        Host host = openDieselForum();
        assertTrue(host.shows("Не заводится на холодную, свечи накаливания новые"));
        for (int i = 0; i < 8 && !host.shows("Сажевый фильтр забился"); i++) host.scroll(null);
        assertTrue(host.shows("Сажевый фильтр забился"));
        host.item("С вложениями").back().scroll(null);
        assertTrue(host.shows("Не заводится на холодную, свечи накаливания новые"));
        assertTrue(host.shows("Больше тем нет"));
        assertFalse(host.shows("Какое масло лить в 2.5 CRDi"));
    }

    /** J4: a topic's day label counts the device's own days, not UTC's: topic 101, started 27 h ago, is yesterday's only after 03:00 local time. */
    @Test
    public void forumDatesCountLocalDays() {
        long hour = 3600_000L, day = 24 * hour, utc = System.currentTimeMillis() % day;
        // A zone far from UTC, whose time of day (14:00 or 01:30) gives the other answer than UTC's would.
        boolean yesterday = utc < 3 * hour;
        long offset = (yesterday ? 14 * hour : 90 * 60_000L) - utc;
        if (offset < -12 * hour) offset += day;
        if (offset > 14 * hour) offset -= day;
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Local"));
        try {
            Host host = openDieselForum();
            assertTrue(host.shows("Не заводится на холодную, свечи накаливания новые"));
            assertEquals(yesterday, host.shows(RuntimeEnvironment.getApplication().getString(R.string.yesterday, "")));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** J5: the forum menu subscribes and unsubscribes; the server keeps it and the menu shows the other choice. */
    @Test
    public void forumSubscription() {
        logIn("Nurlan");
        Host host = openDieselForum();
        assertTrue(host.options().contains("option subscribe:"));
        host.menu("subscribe");
        assertTrue(server.store().user("Nurlan").forumSubs.contains(10));
        assertTrue(host.options().contains("option unsubscribe:"));
        host.menu("unsubscribe");
        assertFalse(server.store().user("Nurlan").forumSubs.contains(10));
        assertTrue(host.options().contains("option subscribe:"));
    }

    /** J6: a forum added to the favourites shows on the favourites list, opens from it, and can be removed again. */
    @Test
    public void favoriteForums() {
        Host host = openDieselForum();
        host.menu("add_to_favorites");
        assertTrue(host.options().contains("option remove_from_favorites:"));
        host.back().menu("favorites");
        assertTrue(host.shows("Дизельные двигатели"));
        host.row(null, 0);
        assertEquals(ForumActivity.class, host.activity().getClass());
        assertTrue(host.shows("Турбины и наддув"));
        // Recreated (e.g. on rotation), the screen keeps its one forum: back still leaves it.
        host.activity().recreate();
        host.settle();
        host.menu("remove_from_favorites").back();
        assertEquals(MainActivity.class, host.activity().getClass());
        assertFalse(host.shows("Дизельные двигатели"));
    }

    /** J7: an announcement of the forum opens with its text. */
    @Test
    public void announcement() {
        Host host = openDieselForum().click("Правила раздела «Дизельные двигатели»");
        assertEquals(AnnounceActivity.class, host.activity().getClass());
        assertTrue(logged("GET /api/v1/announce/1"));
        assertTrue(host.shows("Запрещено создавать дубли тем."));
    }

    /** J8: the page picker offers the topic's pages and opens page 2; reopened, the topic goes to the last read post. */
    @Test
    public void topicPagesAndLastRead() {
        Host host = openTopic300();
        assertEquals(TopicActivity.class, host.activity().getClass());
        assertTrue(host.shows("Всем привет! Давайте знакомиться"));
        host.menu("choose_page");
        assertEquals(3, ((NumberPicker) host.find("numberPicker")).getMaxValue());
        host.pick("numberPicker", 2).tap("button1");
        assertTrue(host.shows("Сообщение номер 12"));
        assertFalse(host.shows("Всем привет! Давайте знакомиться"));

        host.back();
        DataStorage.setGoToLastReadMessage(true);
        host.click("Знакомство: кто на чём ездит");
        assertTrue(host.shows("Сообщение номер 12"));
        host.back();
        DataStorage.setGoToLastReadMessage(false);
        host.click("Знакомство: кто на чём ездит");
        assertTrue("the setting is off: the first page", host.shows("Всем привет! Давайте знакомиться"));
    }

    /** J8: after a first load that failed for want of a connection, a pull at the bottom of the topic loads its first page. */
    @Test
    public void topicPullAtTheBottomAfterAFailedFirstLoad() {
        Host host = new Host().start().row(null, 3).click("Курилка");
        ApiClient.instance.initRetrofit("http://127.0.0.1:1/"); // nothing listens there: the load fails
        host.click("Знакомство: кто на чём ездит");
        ApiClient.instance.initRetrofit(server.apiUrl());
        assertEquals(TopicActivity.class, host.activity().getClass());
        assertTrue(host.shows(RuntimeEnvironment.getApplication().getString(R.string.error_message)));
        SwipyRefreshLayout layout = (SwipyRefreshLayout) host.find("swipeToRefresh");
        ((SwipyRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        host.settle();
        assertTrue(host.shows("Всем привет! Давайте знакомиться"));
    }

    /** J9: a quick reply goes to the server as the logged-in user and shows in the topic; an empty one is not sent. Back in the forum, the list reloads. */
    @Test
    public void quickReply() {
        logIn("Timur");
        Host host = new Host().start().row(null, 3).click("Курилка").click("Поездка на Иссык-Куль в субботу");
        host.tap("sendComment");
        assertFalse(logged("POST /api/v1/topic/301/post"));
        host.type("comment", "Буду к семи, с термосом").tap("sendComment");
        assertTrue(logged("POST /api/v1/topic/301/post [Timur]"));
        assertTrue(host.shows("Буду к семи, с термосом"));
        int forumLoads = count("POST /api/v1/forum/30");
        host.back();
        assertTrue("the forum reloads", count("POST /api/v1/forum/30") > forumLoads);
    }

    /** J9: a reply that opens with a spoiler, listed after one that ends with a spoiler, gets a spoiler frame of its own. */
    @Test
    public void replyOpeningWithSpoilerAfterOneEndingWithSpoiler() {
        logIn("Nurlan");
        Intent topic = TopicActivity.newTopicInstance(RuntimeEnvironment.getApplication(), 12, 1201, "Люфт турбины: допустимые значения", 1);
        Host host = new Host().start(topic);
        host.type("comment", "Возьму цепи [spoiler]На перевале гололёд[/spoiler]").tap("sendComment");
        host.type("comment", "[spoiler]Выезд в шесть[/spoiler]Кто ещё едет?").tap("sendComment");
        assertTrue(logged("POST /api/v1/topic/1201/post [Nurlan]"));
        host.back().start(topic); // opened afresh: the posts are laid out from the top
        for (int i = 0; i < 5 && !host.shows("Кто ещё едет?"); i++) host.scroll(null);
        String screen = host.screen();
        int at = screen.indexOf("| text: Кто ещё едет?");
        assertTrue(at > 0);
        String row = screen.substring(screen.lastIndexOf("\n", at) + 1, at); // "  row N "
        assertTrue("the reply's own spoiler frame", screen.contains(row + "| spoiler_title:"));
    }

    /** J14: the topic menu subscribes and unsubscribes. */
    @Test
    public void topicSubscription() {
        logIn("Dinara");
        Host host = openTopic300();
        assertTrue(host.options().contains("option subscribe:"));
        host.menu("subscribe");
        assertTrue(server.store().user("Dinara").topicSubs.contains(300));
        assertTrue(host.options().contains("option unsubscribe:"));
        host.menu("unsubscribe");
        assertFalse(server.store().user("Dinara").topicSubs.contains(300));
    }

    /** J9, J14 for a guest: the topic reads, but replying shows as closed and no subscription is offered. */
    @Test
    public void guestCannotReplyOrSubscribe() {
        Host host = openTopic300();
        assertTrue(host.shows("Всем привет! Давайте знакомиться"));
        assertTrue(host.shows("Вы не можете отвечать в этой теме"));
        assertFalse(host.shows("Отправить"));
        assertFalse(host.options().contains("subscribe:"));
    }

    /** J18: a post's picture is fetched from the uploads (Wi-Fi-only setting off) and opens full-screen, decoded. */
    @Test
    public void picture() {
        Host host = openDieselForum().click("Не заводится на холодную, свечи накаливания новые");
        assertTrue(logged("GET /uploads/1_engine.png"));
        host.tap("image0");
        assertEquals(PicturePagerActivity.class, host.activity().getClass());
        assertTrue(host.shows("1 из 1"));
        SimpleDraweeView picture = (SimpleDraweeView) host.find("photoDraweeView");
        for (int i = 0; i < 20 && !picture.getHierarchy().hasImage(); i++) host.settle();
        assertTrue("the picture is decoded and shown", picture.getHierarchy().hasImage());
    }

    /**
     * J50: a redirect forum's outside link goes to the browser; a link to a topic of the forum's site opens in the
     * app, and one to a topic the server does not have shows the server's answer there.
     */
    @Test
    public void links() {
        Host host = new Host().start().row(null, 1).click("Правила форума");
        assertEquals(MainActivity.class, host.activity().getClass());
        assertTrue(host.external.toString().contains("act=android.intent.action.VIEW"));
        CheckUrlActivity.checkUrl(host.activity(), Uri.parse(BuildConfig.shareTopicBase + "300"));
        host.settle();
        assertEquals(TopicActivity.class, host.activity().getClass());
        assertTrue(host.shows("Знакомство: кто на чём ездит"));
        CheckUrlActivity.checkUrl(host.activity(), Uri.parse("forum.example/index.php?showtopic=9999"));
        host.settle();
        assertTrue(host.shows("Тема не найдена"));
    }
}
