package io.meldatix.dieselmobile;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.meldatix.dieselmobile.adapters.BasePaginationAdapter;
import io.meldatix.dieselmobile.adapters.items.BasePaginationItem;
import io.meldatix.dieselmobile.host.Host;
import io.meldatix.dieselmobile.host.ServerTest;
import io.meldatix.dieselmobile.models.PostModel;
import io.meldatix.dieselmobile.models.SelectForumModel;
import io.meldatix.dieselmobile.server.Store;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.views.InputRangeFragment;
import io.meldatix.dieselmobile.views.MySubscribesActivity;
import io.meldatix.dieselmobile.views.SearchResultActivity;
import io.meldatix.dieselmobile.views.SelectOptionDialog;
import io.meldatix.dieselmobile.views.TopicActivity;
import io.meldatix.dieselmobile.views.UserActionsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search, a user's topics and posts, my subscriptions, the forum picker (J16, J17, J19, J36, J49). */
public class SearchTest extends ServerTest {

    /** The app's stored state is a static that outlasts one test's application: each test starts it afresh, logged out. */
    @Before
    public void freshStorage() {
        DataStorage.shared = null;
        DataStorage.init(RuntimeEnvironment.getApplication());
    }

    /** J16: a word is searched in topics everywhere from the sections' search box, then only within one forum. */
    @Test
    public void searchesTopicsEverywhereAndWithinForum() {
        Host host = new Host().start();
        host.search("search", "ТНВД");
        assertEquals(SearchResultActivity.class, host.activity().getClass());
        assertTrue(texts(host.activity()).contains("ТНВД течёт по валу"));
        assertTrue(texts(host.activity()).contains("Mitsubishi Pajero 2006, 3.2 DI-D"));

        host.back();
        host.row(null, 1).row(null, 2).menu("search"); // "Дизельные двигатели", its search screen
        host.type("editText", "ТНВД").tap("buttonLayout");
        assertEquals(SearchResultActivity.class, host.activity().getClass());
        assertTrue(texts(host.activity()).contains("ТНВД течёт по валу"));
        assertFalse(texts(host.activity()).contains("Pajero"));
    }

    /** J16: a word that matches nothing shows the app's "not found" text, not an empty list. */
    @Test
    public void searchWithoutHitsSaysNothingFound() {
        Host host = new Host().start();
        host.search("search", "абракадабра");
        assertEquals(SearchResultActivity.class, host.activity().getClass());
        assertTrue(texts(host.activity()).contains(host.activity().getString(R.string.search_error)));
    }

    /** J17: posts are searched inside a topic, and a hit on page 3 opens the topic at page 3. */
    @Test
    public void searchesPostsInTopicAndOpensHitOnItsPage() {
        Host host = new Host().start();
        host.row(null, 3).row(null, 4).row(null, 2); // "Общение", "Курилка", topic 300 (25 posts)
        assertEquals(TopicActivity.class, host.activity().getClass());
        host.search("search", "номер 25");
        assertEquals(SearchResultActivity.class, host.activity().getClass());
        host.row("recyclerView", 1);
        assertTrue(logged("POST /api/v1/post/1086/find"));
        assertEquals(TopicActivity.class, host.activity().getClass());
        assertTrue(rowOfPost(host.activity(), 1086) >= 0);  // post 25
        assertTrue(rowOfPost(host.activity(), 1082) >= 0);  // post 21, the first of page 3
        assertEquals(-1, rowOfPost(host.activity(), 1062)); // post 1 is on page 1
    }

    /** J17: a price range (with its currency) finds the classified ads inside it, through the custom-fields search. */
    @Test
    public void searchesPostsByCustomFieldRange() {
        Host host = new Host().start();
        host.row(null, 2).row(null, 3).menu("search"); // "Авторынок", "Продажа автомобилей", its search screen
        // Fields of the search screen: 0 keyword, 1 Марка, 2 Опции, 3 Цена, 4 Валюта. The range and option pickers
        // hand their values to the screen through these listeners.
        ((SelectOptionDialog.OnSelectedOptionChangeListener) host.activity()).onChange(4, Collections.singletonList("USD"));
        ((InputRangeFragment.OnInputSubmitListener) host.activity()).onChange(3, "10000", "20000");
        host.tap("buttonLayout");
        assertTrue(logged("POST /api/v1/forum/20/custom-fields-extended"));
        assertEquals(SearchResultActivity.class, host.activity().getClass());
        String found = texts(host.activity());
        assertTrue(found.contains("Mercedes-Benz Sprinter 2008, 2.2 CDI")); // 14000 USD
        assertTrue(found.contains("Volkswagen Touareg 2010, 3.0 TDI"));     // 16500 USD
        assertFalse(found.contains("Prado"));                               // 28500 USD
        assertFalse(found.contains("Porter"));                              // in сом
    }

    /** J19: a user's topics from the user popup, and my own posts from settings; a post opens its topic at its page. */
    @Test
    public void listsUserTopicsAndMyPostsAndOpensPostPage() {
        Host host = new Host().start();
        host.row(null, 1).row(null, 2).tap("authorPhoto"); // forum 10, the first topic's author (Aibek)
        host.row(null, 1);                                // popup: "Темы пользователя"
        assertEquals(UserActionsActivity.class, host.activity().getClass());
        assertTrue(logged("POST /api/v1/profile/topics"));
        assertTrue(texts(host.activity()).contains("Замена ремня ГРМ на 4D56"));
        host.back();

        logIn(host, "Timur", "timur123");
        host.row(null, 8); // settings: "Мои сообщения"
        assertEquals(UserActionsActivity.class, host.activity().getClass());
        assertTrue(texts(host.activity()).contains(host.activity().getString(R.string.my_posts)));
        // Timur's "Сообщение номер 19" is post 19 of topic 300: page 2 at 10 posts a page.
        host.row("recyclerView", rowOfPost(host.activity(), 1080));
        assertTrue(logged("POST /api/v1/post/1080/find"));
        assertEquals(TopicActivity.class, host.activity().getClass());
        assertTrue(rowOfPost(host.activity(), 1080) >= 0);  // post 19
        assertEquals(-1, rowOfPost(host.activity(), 1071)); // post 10 is on page 1
    }

    /** J36: my subscribed forums and topics, each in its tab. */
    @Test
    public void showsMySubscribedForumsAndTopics() {
        Host host = new Host().start();
        logIn(host, "Aibek", "aibek123");
        host.row(null, 9); // settings: "Мои подписки"
        assertEquals(MySubscribesActivity.class, host.activity().getClass());
        assertTrue(logged("GET /api/v1/forum/subscriptions/"));
        assertTrue(texts(host.activity()).contains("Дизельные двигатели"));
        host.tap("tab_topics");
        assertTrue(logged("GET /api/v1/topic/subscriptions/"));
        String topics = texts(host.activity());
        assertTrue(topics.contains("Знакомство: кто на чём ездит"));
        assertTrue(topics.contains("Toyota Land Cruiser Prado 2012, дизель"));
        assertFalse(topics.contains("Дизельные двигатели"));
    }

    /** J36: back on my subscriptions, a forum and a topic subscribed meanwhile show, the forum within its section and the topic in the server's order. */
    @Test
    public void subscriptionsAddedMeanwhileShowOnReturn() {
        synchronized (server.store()) {
            server.store().user("Nurlan").forumSubs.add(10);
            server.store().user("Nurlan").topicSubs.add(300);
            server.store().user("Nurlan").topicSubs.add(201);
        }
        Host host = new Host().start();
        logIn(host, "Nurlan", "nurlan123");
        host.row(null, 9); // settings: "Мои подписки"
        assertFalse(texts(host.activity()).contains("Топливная аппаратура"));
        synchronized (server.store()) {
            server.store().user("Nurlan").forumSubs.add(11);
        }
        host.click("Дизельные двигатели").back();
        assertEquals(MySubscribesActivity.class, host.activity().getClass());
        assertTrue(texts(host.activity()).contains("Топливная аппаратура"));

        host.tap("tab_topics");
        synchronized (server.store()) {
            server.store().user("Nurlan").topicSubs.add(301); // the most recently active: first in the list
        }
        host.click("Знакомство: кто на чём ездит").back();
        assertEquals(MySubscribesActivity.class, host.activity().getClass());
        assertTrue(texts(host.activity()).contains("Поездка на Иссык-Куль в субботу"));
    }

    /**
     * J49: the forum picker takes a section, its forum, then a sub-forum, and "Выбрать" hands the last one back;
     * the first row picked again starts the path over, and a forum without sub-forums asks for none.
     */
    @Test
    public void picksForumThenSubForumAndStartsOver() {
        Host host = new Host().start().open("SelectForumActivity");
        Activity picker = host.activity();
        // "Техника и ремонт" → "Дизельные двигатели", its sub-forum row → "Турбины и наддув"
        host.row("recyclerView", 1).row("recyclerView", 0).row("selectedList", 1).row("recyclerView", 1);
        assertTrue(texts(picker).contains("Дизельные двигатели\nПодфорум\nТурбины и наддув"));

        // the last section, though the server sends no bottom banner: "Общение" → "Курилка"
        host.row("selectedList", 0).row("recyclerView", 3).row("recyclerView", 0);
        assertFalse(texts(picker).contains("Подфорум"));
        host.tap("choose");
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(30, ((SelectForumModel) shadowOf(picker).getResultIntent().getSerializableExtra("forum")).id);
    }

    /**
     * J49: sub-forums that the server no longer has, or a forum that it refuses (it became a link), end the wait
     * with a message instead of a spinner or an empty list.
     */
    @Test
    public void pickerSaysWhenSubForumsCannotBeHad() {
        Host host = new Host().start().open("SelectForumActivity");
        Store.Forum diesel = server.store().forums.get(10);
        List<Integer> children = new ArrayList<>(diesel.children);
        synchronized (server.store()) {
            diesel.children.clear();
        }
        try {
            host.row("recyclerView", 1).row("recyclerView", 0).row("selectedList", 1);
            assertFalse(host.activity().findViewById(R.id.progressBar).isShown());
            assertTrue(host.shows("errorMessage: Ничего не найдено"));

            synchronized (server.store()) {
                diesel.redirect = "https://example.org/diesel";
            }
            host.row("selectedList", 1);
            assertTrue(host.shows("Этот раздел — ссылка: https://example.org/diesel"));
        } finally {
            synchronized (server.store()) {
                diesel.children.addAll(children);
                diesel.redirect = "";
            }
        }
    }

    private static void logIn(Host host, String username, String password) {
        host.tap("menu_settings").row(null, 1); // "Вход"
        host.type("username", username).type("password", password).tap("login");
    }

    /** The adapter position of a post in the activity's list, -1 when it is not listed. */
    private static int rowOfPost(Activity activity, int pid) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        BasePaginationAdapter<?> adapter = (BasePaginationAdapter<?>) list.getAdapter();
        for (int i = 0; i < adapter.items.size(); i++) {
            Object value = ((BasePaginationItem<?>) adapter.items.get(i)).value;
            if (value instanceof PostModel && ((PostModel) value).pid == pid) return i;
        }
        return -1;
    }

    /** The texts shown by one activity's window (the host's screen shows every window). */
    private static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
