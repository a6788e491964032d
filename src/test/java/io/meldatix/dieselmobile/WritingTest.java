package io.meldatix.dieselmobile;

import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import io.meldatix.dieselmobile.adapters.CustomFieldsAdapter;
import io.meldatix.dieselmobile.host.Host;
import io.meldatix.dieselmobile.host.ServerTest;
import io.meldatix.dieselmobile.server.Store;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.views.CustomFieldsActivity;
import io.meldatix.dieselmobile.views.ExtendedCommentActivity;
import io.meldatix.dieselmobile.views.MainActivity;
import io.meldatix.dieselmobile.views.TopicActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Writing: replies and quotes, smileys, attachments, new topics with custom fields, edit and delete, report, feedback. */
public class WritingTest extends ServerTest {

    /** Robolectric keeps static fields from test to test; the app's DataStorage (the login) starts anew in each. */
    @After
    public void freshDataStorage() {
        DataStorage.shared = null;
    }

    private static Host loggedIn() {
        return new Host().start().tap("menu_settings").row(null, 1)
                .type("username", "Aibek").type("password", "aibek123").tap("login").tap("menu_forums");
    }

    /** Dinara's topic 301 in the forum Курилка. */
    private static Host inTripTopic() {
        return loggedIn().row(null, 3).row(null, 4).row(null, 1);
    }

    private static Store.Post lastPost(int topicId) {
        List<Store.Post> posts = server.store().topics.get(topicId).posts;
        return posts.get(posts.size() - 1);
    }

    private static Store.Topic topic(String title) {
        for (Store.Topic t : server.store().topics.values()) if (t.title.equals(title)) return t;
        return null;
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The post menu of the last post shown (a new post is scrolled to the end of the list). */
    private static Host lastPostMenu(Host host) {
        int n = 1;
        while (true) {
            try {
                host.find("options#" + (n + 1));
                n++;
            } catch (IllegalArgumentException e) {
                return host.tap("options#" + n);
            }
        }
    }

    /** J10: quoting a post opens the editor with the quote; sent, it is the topic's new post. */
    @Test
    public void quoteOfPostIsPostedAsReply() {
        Host host = inTripTopic().tap("options").press("Цитировать");
        assertTrue(host.activity() instanceof CustomFieldsActivity);
        String quote = ((TextView) host.find("editText")).getText().toString();
        assertTrue(quote.startsWith("[quote name=\"Dinara\""));
        host.tap("buttonLayout");
        assertTrue(host.activity() instanceof TopicActivity);
        assertEquals(quote.trim(), lastPost(301).message);
        assertEquals(2, lastPost(301).author);
    }

    /** J21: the editor's emoji panel puts a forum smiley into the text at the cursor. */
    @Test
    public void smileyFromEmojiPanelGoesIntoReply() {
        Host host = inTripTopic().type("comment", "Еду").tap("extendedComment");
        assertTrue(host.activity() instanceof ExtendedCommentActivity);
        host.focus("comment").tap("emojis").row(null, 0);
        assertEquals("Еду :heart: ", ((TextView) host.find("comment")).getText().toString());
        host.tap("sendComment");
        assertTrue(host.activity() instanceof TopicActivity);
        assertEquals("Еду :heart:", lastPost(301).message);
        assertTrue(host.shows(":heart:"));
    }

    /** J11: one's own post is edited in the comment editor and deleted after the question. */
    @Test
    public void ownPostIsEditedAndDeleted() {
        Host host = inTripTopic().type("comment", "Я тоже поеду").tap("sendComment");
        Store.Post post = lastPost(301);
        assertEquals("Я тоже поеду", post.message);
        lastPostMenu(host).press("Редактировать");
        assertTrue(host.activity() instanceof ExtendedCommentActivity);
        host.type("comment", "Я тоже поеду, возьму палатку").tap("sendComment");
        assertEquals("Я тоже поеду, возьму палатку", post.message);
        assertTrue(host.shows("Я тоже поеду, возьму палатку"));
        lastPostMenu(host).press("Удалить").tap("button1");
        assertNull(server.store().posts.get(post.id));
        assertFalse(host.shows("Я тоже поеду, возьму палатку"));
    }

    /** The quick reply's own check stops an empty reply: nothing is sent. */
    @Test
    public void emptyReplyIsNotSent() {
        Host host = inTripTopic();
        int posts = server.store().topics.get(301).posts.size();
        host.tap("sendComment");
        assertEquals(string(R.string.comment_is_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(posts, server.store().topics.get(301).posts.size());
        assertTrue(host.activity() instanceof TopicActivity);
    }

    /** J12: a topic with custom fields (values picked in SelectOptionDialog) is created and opens. */
    @Test
    public void topicWithCustomFieldsIsCreatedAndOpened() {
        Host host = loggedIn().row(null, 2).row(null, 3).menu("new_topic");
        assertTrue(host.activity() instanceof CustomFieldsActivity);
        host.type("editText#1", "Toyota Camry 2015").press("Марка").row(null, 0)
                .press("Опции").row(null, 0).row(null, 2).tap("button1")
                .type("editText#2", "15000").press("Валюта").row(null, 1)
                .type("editText#4", "+996555123456").type("editText#5", "Продаю свою Camry")
                .tap("buttonLayout").tap("button");
        assertTrue(host.activity() instanceof TopicActivity);
        assertTrue(host.shows("Кондиционер,Подогрев сидений"));
        Store.Topic topic = topic("Toyota Camry 2015");
        assertEquals(20, topic.forum);
        assertEquals("Toyota", topic.posts.get(0).fields.get(1));
        assertEquals("Кондиционер,Подогрев сидений", topic.posts.get(0).fields.get(2));
        assertEquals("USD", topic.posts.get(0).fields.get(4));
    }

    /** J12, J20: a picture's tag put into a new topic's text becomes its attachment line, whatever its file's name holds. */
    @Test
    public void pictureTagInNewTopicTakesFileNameAsItIs() throws IOException {
        Host host = loggedIn().row(null, 1).click("Дизельные двигатели").menu("new_topic");
        host.put(png(160, 120, false, "50$.png").getPath());
        host.type("editText#1", "Сколько стоит проезд").type("editText#2", "Билет за")
                .press("Прикрепить изображения").tap("checkBox").tap("select");
        host.tap("picture").tap("button1").tap("buttonLayout").tap("button");
        Store.Upload upload = null;
        for (Store.Upload u : server.store().uploads.values()) if (u.filename.endsWith("50$.png")) upload = u;
        assertTrue(topic("Сколько стоит проезд").posts.get(0).message.contains("[attachment=" + upload.id + ":" + upload.filename + "]"));
    }

    /**
     * In a forum with premoderation: a required field left empty stops the form on the screen; the sent topic
     * waits for the moderator, so the forum list stays and the topic does not open.
     */
    @Test
    public void premoderatedTopicNeedsRequiredFieldsAndDoesNotOpen() {
        Host host = loggedIn().row(null, 2).row(null, 4).menu("new_topic")
                .type("editText#1", "Продам турбину").type("editText#3", "Почти новая").tap("hideKeyboard").tap("buttonLayout");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.field_is_empty, "Состояние"), ShadowToast.getTextOfLatestToast());
        assertNull(topic("Продам турбину"));
        host.press("Состояние").row(null, 1).type("editText#2", "9000").tap("buttonLayout").tap("button");
        assertEquals(string(R.string.topic_created_premoderation), ShadowToast.getTextOfLatestToast());
        assertTrue(host.activity() instanceof MainActivity);
        assertFalse(topic("Продам турбину").approved);
    }

    /** J13: the author edits the topic (title and first post) and deletes it; the forum list follows. */
    @Test
    public void ownTopicIsEditedAndDeleted() {
        Host host = loggedIn().row(null, 3).row(null, 4).press("Знакомство: кто на чём ездит").menu("edit_topic");
        assertTrue(host.activity() instanceof CustomFieldsActivity);
        host.type("editText#1", "Знакомство: кто на чём ездит (2026)").type("editText#2", "Пишите марку и год")
                .tap("hideKeyboard").tap("buttonLayout");
        assertTrue(host.activity() instanceof TopicActivity);
        assertEquals("Знакомство: кто на чём ездит (2026)", server.store().topics.get(300).title);
        assertEquals("Пишите марку и год", server.store().topics.get(300).posts.get(0).message);
        host.menu("delete_topic").tap("button1");
        assertTrue(host.activity() instanceof MainActivity);
        assertNull(server.store().topics.get(300));
        assertFalse(host.shows("Знакомство"));
    }

    /** J13: a reply fetched by a pull at the bottom of a one-page topic does not become the post that the topic's edit starts from. */
    @Test
    public void topicEditAfterAPullAtTheBottomStartsFromTheFirstPost() {
        Host host = loggedIn();
        host.start(TopicActivity.newTopicInstance(RuntimeEnvironment.getApplication(), 10, 105, "Замена ремня ГРМ на 4D56", 2));
        Store.Post reply = new Store.Post();
        synchronized (server.store()) {
            reply.id = 9105;
            reply.topic = 105;
            reply.author = server.store().user("Dinara").id;
            reply.date = System.currentTimeMillis();
            reply.message = "Ответ, пришедший позже";
            server.store().topics.get(105).posts.add(reply);
            server.store().posts.put(reply.id, reply);
        }
        try {
            SwipyRefreshLayout layout = (SwipyRefreshLayout) host.find("swipeToRefresh");
            ((SwipyRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
            host.settle();
            assertTrue(host.shows("Ответ, пришедший позже"));
            host.menu("edit_topic");
            assertTrue(host.activity() instanceof CustomFieldsActivity);
            assertTrue(((TextView) host.find("editText#2")).getText().toString().startsWith("Делюсь опытом замены ремня ГРМ"));
        } finally {
            synchronized (server.store()) {
                server.store().topics.get(105).posts.remove(reply);
                server.store().posts.remove(reply.id);
            }
        }
    }

    /** J15: a post is reported with a reason; an empty reason is stopped on the screen. */
    @Test
    public void postIsReported() {
        Host host = inTripTopic().tap("options").press("Пожаловаться").tap("sendComment");
        assertEquals(string(R.string.comment_is_empty), ShadowToast.getTextOfLatestToast());
        host.type("comment", "Реклама").tap("sendComment");
        assertEquals(string(R.string.report_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(host.activity() instanceof TopicActivity);
        Store.Report report = server.store().reports.get(server.store().reports.size() - 1);
        assertEquals("Реклама", report.content);
        assertEquals(server.store().topics.get(301).posts.get(0).id, report.post);
    }

    /** J20: two pictures put on the device's storage are picked together in the attachments dialog, uploaded and sent with the post. */
    @Test
    public void pictureFromStorageIsAttached() throws IOException {
        Host host = inTripTopic();
        host.put(png(160, 120, false, "trip.png").getPath());
        host.put(png(120, 160, false, "road.png").getPath());
        host.tap("options").press("Ответить").type("editText", "Фото с прошлой поездки")
                .press("Прикрепить изображения").tap("checkBox", 0).tap("checkBox", 1).tap("select");
        assertTrue(logged("POST /api/v1/upload"));
        host.tap("buttonLayout");
        Store.Post post = lastPost(301);
        List<String> tags = new ArrayList<>();
        for (Store.Upload u : server.store().uploads.values()) {
            if (u.filename.endsWith("trip.png") || u.filename.endsWith("road.png")) {
                assertEquals(post.id, u.post);
                tags.add("[attachment=" + u.id + ":" + u.filename + "]");
            }
        }
        assertEquals(2, tags.size());
        // CommentModel puts each attachment on a line of its own after the text.
        assertEquals("Фото с прошлой поездки\n" + String.join("\n\n", tags), post.message);
    }

    /** J20: a picture deleted from the storage while the attachments dialog is open leaves the app's picture list. */
    @Test
    public void deletedPictureLeavesTheList() throws IOException, InterruptedException {
        Host host = inTripTopic();
        File picture = host.put(png(160, 120, false, "gone.png").getPath());
        host.tap("options").press("Ответить").press("Прикрепить изображения");
        assertTrue(DataStorage.shared.imagePaths.contains(Uri.fromFile(picture)));
        assertTrue(picture.delete());
        for (int i = 0; i < 40 && DataStorage.shared.imagePaths.contains(Uri.fromFile(picture)); i++) Thread.sleep(100);
        host.settle();
        assertFalse(DataStorage.shared.imagePaths.contains(Uri.fromFile(picture)));
    }

    /** J20: the tag that the picture's menu puts into the reply becomes its attachment line, whatever its file's name holds. */
    @Test
    public void pictureTagInReplyTakesFileNameAsItIs() throws IOException {
        Host host = inTripTopic();
        host.put(png(160, 120, false, "100$.png").getPath());
        host.tap("options").press("Ответить").type("editText", "Цена в долларах")
                .press("Прикрепить изображения").tap("checkBox").tap("select");
        host.tap("picture").tap("button1").tap("buttonLayout");
        Store.Upload upload = null;
        for (Store.Upload u : server.store().uploads.values()) if (u.filename.endsWith("100$.png")) upload = u;
        assertEquals(lastPost(301).id, upload.post);
        assertTrue(lastPost(301).message.contains("[attachment=" + upload.id + ":" + upload.filename + "]"));
    }

    /** The client's size rule: a picture that would take the files over 2 MB is not uploaded. */
    @Test
    public void pictureOverTwoMegabytesIsNotUploaded() throws IOException {
        Host host = inTripTopic();
        host.put(png(1000, 800, true, "big.png").getPath());
        int uploads = server.store().uploads.size();
        host.tap("options").press("Ответить").press("Прикрепить изображения").tap("checkBox").tap("select");
        assertEquals(string(R.string.files_size_exceeded), ShadowToast.getTextOfLatestToast());
        assertEquals(uploads, server.store().uploads.size());
    }

    /** The client's size rule: a picture cancelled while uploading leaves the total once, so of two more that pass 2 MB together only one is sent. */
    @Test
    public void cancelledPictureLeavesTheSizeTotalOnce() throws IOException, InterruptedException {
        Host host = inTripTopic();
        for (String name : new String[]{"first.png", "second.png", "third.png"}) host.put(png(700, 550, true, name).getPath());
        host.tap("options").press("Ответить").press("Прикрепить изображения").tap("checkBox", 0);
        dropPendingUploads();
        int uploads = server.store().uploads.size();
        host.find("select").performClick();
        // Cancelled once the server has taken it, before its answer reaches the screen: the screen is stepped only
        // until the upload is sent.
        List<?> sending = ReflectionHelpers.getField(ReflectionHelpers.<CustomFieldsAdapter>getField(host.activity(), "adapter").uploadFilePresenter, "uploadingFiles");
        for (int i = 0; i < 5000 && sending.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(1);
        }
        for (int i = 0; i < 1000 && server.store().uploads.size() == uploads; i++) Thread.sleep(5);
        host.find("picture").performClick();
        host.settle();
        // The server keeps what it took, and counts it against the next files; only the app's own rule is checked.
        dropPendingUploads();
        int sent = count("POST /api/v1/upload");
        host.press("Прикрепить изображения").tap("checkBox", 0).tap("checkBox", 1).tap("select");
        assertTrue(ShadowToast.showedToast(string(R.string.files_size_exceeded)));
        assertEquals(sent + 1, count("POST /api/v1/upload"));
    }

    private static void dropPendingUploads() {
        synchronized (server.store()) {
            server.store().uploads.values().removeIf(u -> u.post == 0 && !u.avatar);
        }
    }

    /** J33: feedback goes to the developers from the settings. */
    @Test
    public void feedbackIsSent() {
        Host host = loggedIn().tap("menu_settings").row(null, 19);
        assertTrue(host.activity() instanceof ExtendedCommentActivity);
        host.type("header", "Пожелание").type("comment", "Добавьте тёмную тему").tap("sendComment");
        assertEquals(string(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
        assertEquals("Пожелание", server.store().feedback.get(server.store().feedback.size() - 1).get("title"));
        // The OS line names the codename of the running SDK level (35 under the test runner).
        assertTrue(((String) server.store().feedback.get(server.store().feedback.size() - 1).get("content")).contains("(VANILLA_ICE_CREAM)"));
        assertTrue(host.activity() instanceof MainActivity);
    }

    /**
     * The search form's pickers: a range typed in InputRangeFragment shows on its row, and options picked before
     * start checked when SelectOptionDialog opens again.
     */
    @Test
    public void searchFormKeepsRangeAndPickedOptions() {
        Host host = loggedIn().row(null, 2).row(null, 3).menu("search")
                .press("Цена").type("minValue", "10000").type("maxValue", "30000").tap("button1");
        assertTrue(host.shows("от 10000 до 30000"));
        host.press("Опции").row(null, 0).row(null, 2).tap("button1").press("Опции");
        assertTrue(((CheckBox) host.find("checkBox#1")).isChecked());
        assertFalse(((CheckBox) host.find("checkBox#2")).isChecked());
        assertTrue(((CheckBox) host.find("checkBox#3")).isChecked());
    }

    /** A PNG of this size in a temporary file: one colour, or noise that does not compress. */
    private static File png(int width, int height, boolean noise, String name) throws IOException {
        Random random = new Random(1);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width * 3; x++) raw.write(noise ? random.nextInt(256) : 120);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(data, new Deflater(noise ? 0 : 9))) {
            raw.writeTo(out);
        }
        File file = new File(System.getProperty("java.io.tmpdir"), name);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            new DataOutputStream(header).writeInt(width);
            new DataOutputStream(header).writeInt(height);
            header.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", data.toByteArray());
            chunk(out, "IEND", new byte[0]);
        }
        return file;
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
