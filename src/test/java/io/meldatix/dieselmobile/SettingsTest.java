package io.meldatix.dieselmobile;

import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import io.meldatix.dieselmobile.host.Host;
import io.meldatix.dieselmobile.host.ServerTest;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.views.AppInfoActivity;
import io.meldatix.dieselmobile.views.FavoriteForumsFragment;
import io.meldatix.dieselmobile.views.HelpInfoListActivity;
import io.meldatix.dieselmobile.views.MailMessagesActivity;
import io.meldatix.dieselmobile.views.MainActivity;
import io.meldatix.dieselmobile.views.NotificationsActivity;
import io.meldatix.dieselmobile.views.TopicActivity;
import io.meldatix.dieselmobile.views.UpdateActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends ServerTest {

    /**
     * DataStorage and LocalBroadcastManager (with the receivers of earlier tests' screens) outlive one test's app in
     * the test JVM: each test starts from the new app's, and leaves none of its own to the next.
     */
    @Before
    public void freshApp() {
        DataStorage.shared = null;
        DataStorage.init(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void leaveNothing() {
        DataStorage.shared = null;
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        System.clearProperty("diesel.remoteconfig");
    }

    /** What remote config's console holds: a file the stand-in's fetch reads. */
    private static void remoteConfig(String values) throws IOException {
        File file = File.createTempFile("remote-config", ".properties");
        file.deleteOnExit();
        Files.write(file.toPath(), values.getBytes(StandardCharsets.UTF_8));
        System.setProperty("diesel.remoteconfig", file.getPath());
    }

    private static void guestRow(Host host, int row) {
        host.tap("menu_settings").row(null, row);
    }

    /** J2: a newer androidCriticalAppKey is read before it is fetched, so the next start shows the update screen. */
    @Test
    public void newerCriticalVersionShowsUpdateScreenAtNextStart() throws IOException {
        remoteConfig("androidCriticalAppKey=0.4.0\n");
        Host host = new Host().start();
        assertEquals(MainActivity.class, host.activity().getClass());

        host.restart();
        assertEquals(UpdateActivity.class, host.activity().getClass());
        host.tap("update");
        assertTrue(host.external.get(host.external.size() - 1).contains("market://details"));
    }

    /** J29: a changed switch is saved on the server for this user and comes back when the screen is opened again. */
    @Test
    public void notificationSwitchIsSavedAndShownAgain() {
        Host host = new Host().start();
        host.tap("menu_settings").row(null, 1);
        host.type("username", "Dinara").type("password", "dinara123").tap("login");
        host.row(null, 14);
        assertEquals(NotificationsActivity.class, host.activity().getClass());
        host.tap("mail_messages").tap("save");

        assertTrue(logged("POST /api/v1/notification/settings [Dinara] -> 200"));
        assertFalse(server.store().user("Dinara").notify.get("mail_messages"));
        assertTrue(server.store().user("Dinara").notify.get("own_topics"));
        assertEquals(MainActivity.class, host.activity().getClass());
        host.row(null, 14);
        assertFalse(((SwitchCompat) host.find("mail_messages")).isChecked());
        assertTrue(((SwitchCompat) host.find("own_topics")).isChecked());
    }

    /**
     * J30: with pictures only on Wi-Fi, a topic's picture is not fetched while no Wi-Fi network is joined (ForumsTest's
     * picture test fetches it with the setting off); favorites on the main screen and night mode change the main screen,
     * which restarts on return.
     */
    @Test
    public void favoritesOnMainAndNightModeChangeMainScreen() {
        Host host = new Host().start();
        host.tap("menu_settings").row(null, 6).row(null, 11).back();
        host.tap("menu_forums").row(null, 1).click("Дизельные двигатели")
                .click("Не заводится на холодную, свечи накаливания новые");
        assertFalse(logged("GET /uploads/1_engine.png"));
        host.back().back();
        MainActivity before = (MainActivity) host.activity();
        host.tap("menu_settings").row(null, 6);
        host.row(null, 1);
        host.row(null, 12).row(null, 2);
        host.back();

        assertTrue(DataStorage.get().isFavoritesOnMain);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, DataStorage.get().nightMode);
        MainActivity after = (MainActivity) host.activity();
        assertTrue(after != before);
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                after.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        host.tap("menu_forums");
        Fragment shown = after.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof FavoriteForumsFragment);
        assertEquals("Избранное", after.toolbar.getTitle().toString());
    }

    /** J31: the app info shows version and OS, and offers the update when remote config's androidVersion is newer. */
    @Test
    public void appInfoOffersUpdateForNewerVersion() throws IOException {
        remoteConfig("androidVersion=0.3.30\n");
        Host host = new Host().start();
        guestRow(host, 10);
        assertEquals(AppInfoActivity.class, host.activity().getClass());
        assertTrue(host.shows("appVersion: Версия приложения: 0.3.27"));
        assertTrue(host.shows("osVersion: VANILLA_ICE_CREAM 15"));
        assertEquals(View.VISIBLE, host.find("update").getVisibility());
    }

    /** J32: the forum rules list their chapters; a chapter opens with its text. */
    @Test
    public void forumRulesOpenChapter() {
        Host host = new Host().start();
        guestRow(host, 9);
        assertEquals(HelpInfoListActivity.class, host.activity().getClass());
        assertTrue(host.shows("title: 5. Модерация"));
        host.row(null, 1);
        assertTrue(host.shows("title: 2. Общение"));
        assertTrue(host.shows("text: Общайтесь вежливо."));
    }

    /** J34: sharing sends the store links as plain text. */
    @Test
    public void shareSendsStoreLinks() {
        Host host = new Host().start();
        guestRow(host, 11);
        String sent = host.external.get(host.external.size() - 1);
        assertTrue(sent.contains(Intent.ACTION_SEND));
        assertTrue(sent.contains("text/plain"));
    }

    /** Flat push data: the type and the id alone. */
    private static Map<String, String> pushData(String type, String id) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("id", id);
        return data;
    }

    /** J41: a mail push while the app is open shows the in-app banner, counts the message, and its action opens the conversation. */
    @Test
    public void mailPushWhileOpenShowsBannerThatOpensConversation() {
        Host host = new Host().start();
        int unread = DataStorage.get().unreadMessages;
        host.push(pushData("personalMessage", "2"), "Новое сообщение", "Dinara: Здравствуйте");
        assertTrue(host.shows("snackbar_text: Новое сообщение Dinara: Здравствуйте"));
        assertTrue(host.notifications().isEmpty());
        assertEquals(unread + 1, DataStorage.get().unreadMessages);

        host.tap("snackbar_action");
        assertEquals(MailMessagesActivity.class, host.activity().getClass());
        assertEquals(2, host.activity().getIntent().getIntExtra("mailId", 0));
    }

    /** J41: a topic push in the background posts the app's notification; its tap opens the topic. */
    @Test
    public void topicPushInBackgroundPostsNotificationThatOpensTopic() {
        Host host = new Host().start().home();
        Map<String, String> data = new HashMap<>();
        data.put("custom_data", "{\"type\":\"theme\",\"child_id\":\"300\",\"parent_id\":\"30\",\"title\":\"Тема\","
                + "\"count\":25,\"notificationTitle\":\"Ответ в теме\",\"notificationBody\":\"Тема\"}");
        host.push(data, null, null);
        assertEquals(1, host.notifications().size());

        host.tapNotification(0);
        assertEquals(TopicActivity.class, host.activity().getClass());
        assertEquals(300, host.activity().getIntent().getIntExtra("topicId", 0));
        assertTrue(host.notifications().isEmpty());
        host.back();
        assertEquals(MainActivity.class, host.activity().getClass());
    }

    /** J41: pushes with flat data (type and id alone) for a topic and a subscribed forum post notifications that open them. */
    @Test
    public void flatPushesInBackgroundOpenTopicAndForum() {
        Host host = new Host().start().home();
        host.push(pushData("theme", "301"), null, null);
        host.tapNotification(0);
        assertEquals(TopicActivity.class, host.activity().getClass());
        assertEquals(301, host.activity().getIntent().getIntExtra("topicId", 0));
        host.home();
        host.push(pushData("subscribedSubForum", "20"), null, null);
        host.tapNotification(0);
        assertEquals(MainActivity.class, host.activity().getClass());
        assertTrue(host.shows("Hyundai Porter 2015, 2.5 CRDi"));
    }

    /** J2, J41: a notification the push service showed itself starts the splash with the data, which opens the conversation. */
    @Test
    public void serviceNotificationOpensConversationThroughSplash() {
        Host host = new Host().start();
        MainActivity main = (MainActivity) host.activity();
        host.home();
        host.push(pushData("personalMessage", "1"), "Новое сообщение", "Aibek: Привет");

        host.tapNotification(0);
        assertEquals(MailMessagesActivity.class, host.activity().getClass());
        assertEquals(1, host.activity().getIntent().getIntExtra("mailId", 0));
        host.back();
        assertTrue(host.activity() == main);
    }

    /** J2, J41: a topic notification with flat data that the push service showed itself opens the topic through the splash. */
    @Test
    public void serviceNotificationOpensTopicThroughSplash() {
        Host host = new Host().start().home();
        host.push(pushData("theme", "301"), "Ответ в теме", "Поездка на Иссык-Куль в субботу");
        host.tapNotification(0);
        assertEquals(TopicActivity.class, host.activity().getClass());
        assertEquals(301, host.activity().getIntent().getIntExtra("topicId", 0));
    }
}
