package io.meldatix.dieselmobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import io.meldatix.dieselmobile.host.Host;
import io.meldatix.dieselmobile.host.ServerTest;
import io.meldatix.dieselmobile.server.Store;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.views.ChangeNumberActivity;
import io.meldatix.dieselmobile.views.ConfirmActivity;
import io.meldatix.dieselmobile.views.EditProfileActivity;
import io.meldatix.dieselmobile.views.LoginActivity;
import io.meldatix.dieselmobile.views.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J22–J28: accounts, against the stand-in server (one server for the class, so each test uses its own user). */
public class AccountTest extends ServerTest {

    /** Each test is a fresh start of the app: DataStorage is static and would keep the last test's session. */
    private int logMark;

    @Before
    public void freshStorage() {
        DataStorage.shared = ReflectionHelpers.callConstructor(DataStorage.class,
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()));
        logMark = server.log().size();
    }

    /** Whether a line of this test's part of the server log starts so. */
    private boolean logs(String start) {
        List<String> lines = server.log();
        for (String line : lines.subList(Math.min(logMark, lines.size()), lines.size())) if (line.startsWith(start)) return true;
        return false;
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static Store.User user(String name) {
        synchronized (server.store()) {
            return server.store().user(name);
        }
    }

    /** The debounced checks (1 s) and their answers need more than one settle. */
    private static void settleLong(Host host) {
        host.settle();
        host.settle();
    }

    /** Opens the settings tab and logs in through its "Вход" row; ends on the settings hub. */
    private static Host loggedIn(String name, String password) {
        Host host = new Host().start().tap("menu_settings").row(null, 1);
        host.type("username", name).type("password", password).tap("login");
        host.settle();
        return host;
    }

    private static void confirmWith(Host host, String code) {
        assertEquals(ConfirmActivity.class, host.activity().getClass());
        host.type("confirmCode0", code).tap("confirm");
        host.settle();
    }

    /** J22: the login gate checks the form itself, shows the server's refusal, and runs the waiting callback on success. */
    @Test
    public void loginGateRunsTheWaitingCallback() {
        Host host = new Host().start().tap("menu_settings").row(null, 1);
        assertEquals(LoginActivity.class, host.activity().getClass());

        host.tap("login");
        assertTrue(host.shows(text(R.string.login_error)));
        assertFalse(logs("POST /api/v1/user/login/"));

        host.type("username", "Aibek").type("password", "wrong").tap("login");
        assertTrue(host.shows("Вход не выполнен: неверный логин или пароль"));
        assertTrue(logs("POST /api/v1/user/login/ -> 400"));

        host.type("password", "aibek123").tap("login");
        host.settle();
        assertEquals(MainActivity.class, host.activity().getClass());
        // The callback of the settings row fetched the profile.
        assertTrue(logs("GET /api/v1/profile/ [Aibek] -> 200"));
        assertTrue(host.shows("row 0 | username: Aibek"));
        assertEquals("Aibek", DataStorage.shared.username);
        // The login's request body, with the password, is not written to the device's log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains("aibek123"));
    }

    /** J23: agreement, form with availability checks, SMS code from the server, and the new user is logged in. */
    @Test
    public void registerConfirmAndLogIn() {
        Host host = new Host().start().tap("menu_settings").row(null, 2);
        host.tap("agreementCheckbox").tap("next");

        host.type("username", "Dinara");
        settleLong(host);
        assertTrue(host.shows(text(R.string.username_is_not_free)));

        host.type("username", "Bakyt").type("mobile", "996555777888").type("email", "bakyt@example.com")
                .type("password", "bakyt123").type("confirmPassword", "bakyt123");
        settleLong(host);
        assertFalse(host.shows(text(R.string.username_is_not_free)));
        host.tap("register");
        assertTrue(logs("POST /api/v1/profile/register -> 200"));

        confirmWith(host, server.lastCode("+996555777888"));
        assertTrue(logs("POST /api/v1/profile/confirm -> 200"));
        assertEquals(MainActivity.class, host.activity().getClass());
        assertTrue(host.shows("row 0 | username: Bakyt"));

        // The new account signs in with its password.
        assertTrue(user("Bakyt") != null);
        assertEquals("+996555777888", user("Bakyt").mobile);
    }

    /** J23: a new code can be asked for once a minute, and the stand-in's SMS limit ends it with the app's own notice. */
    @Test
    public void smsResendStopsAtTheLimit() {
        Host host = new Host().start().tap("menu_settings").row(null, 2);
        host.tap("agreementCheckbox").tap("next");
        host.type("username", "Erlan").type("mobile", "996700555666").type("email", "erlan@example.com")
                .type("password", "erlan123").type("confirmPassword", "erlan123");
        settleLong(host);
        host.tap("register");

        host.tap("resendCode");
        assertFalse(logs("POST /api/v1/profile/sms/resend"));
        // Sends that fail for want of a connection leave both links ready for another try.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        ApiClient.instance.initRetrofit("http://127.0.0.1:1/"); // nothing listens there: the requests fail
        host.tap("resendCode").tap("resendCodeToEmail");
        ApiClient.instance.initRetrofit(server.apiUrl());
        assertEquals(text(R.string.resend_code), ((TextView) host.find("resendCode")).getText().toString());
        assertEquals(text(R.string.resend_code_to_email), ((TextView) host.find("resendCodeToEmail")).getText().toString());
        // A refusal other than the limit (the server has dropped the code) leaves the e-mail link as it was.
        Store.Pending pending;
        synchronized (server.store()) {
            pending = server.store().pending.remove(DataStorage.shared.tempToken);
        }
        host.tap("resendCode");
        synchronized (server.store()) {
            server.store().pending.put(pending.temp, pending);
        }
        assertTrue(logs("POST /api/v1/profile/sms/resend -> 404"));
        assertEquals(text(R.string.resend_code_to_email), ((TextView) host.find("resendCodeToEmail")).getText().toString());
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            host.tap("resendCode");
        }
        assertTrue(logs("POST /api/v1/profile/sms/resend -> 200"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        host.tap("resendCode");
        assertTrue(logs("POST /api/v1/profile/sms/resend -> 429"));
        assertTrue(((TextView) host.find("resendCode")).getText().toString().startsWith(text(R.string.sms_limit_text).substring(0, 10)));

        confirmWith(host, server.lastCode("+996700555666"));
        assertTrue(host.shows("row 0 | username: Erlan"));
    }

    /** J24: log out from the profile screen; the hub shows the guest rows again. */
    @Test
    public void logOutShowsGuestRows() {
        Host host = loggedIn("Dinara", "dinara123");
        host.row(null, 0);
        assertEquals(EditProfileActivity.class, host.activity().getClass());
        host.tap("logout");
        assertTrue(logs("POST /api/v1/profile/logout [Dinara] -> 200"));
        assertEquals(MainActivity.class, host.activity().getClass());
        assertTrue(host.shows(text(R.string.enter)));
        assertFalse(host.shows("row 0 | username: Dinara"));
        assertFalse(DataStorage.isAuthorized());
    }

    /** J24: a stale session gets the invalid-session dialog: log in again (the refused call is repeated), or go on as a guest. */
    @Test
    public void staleSessionAsksToLogInAgainOrGoOnAsGuest() {
        Host host = loggedIn("Dinara", "dinara123");
        dropSessions();
        host.row(null, 0).back();
        assertTrue(logs("GET /api/v1/profile/ -> 401"));
        assertTrue(host.shows(text(R.string.invalid_token_error_title)));
        assertTrue(host.shows(text(R.string.back_to_main)));
        host.tap("button1");
        assertEquals(LoginActivity.class, host.activity().getClass());
        host.type("username", "Dinara").type("password", "dinara123").tap("login");
        host.settle();
        assertEquals(MainActivity.class, host.activity().getClass());
        assertTrue(host.shows("row 0 | username: Dinara"));

        dropSessions();
        host.tap("menu_forums");
        assertTrue(host.shows(text(R.string.continue_anonymously)));
        logMark = server.log().size();
        host.tap("button2");
        assertFalse(DataStorage.isAuthorized());
        assertTrue(logs("GET /api/v1/forum/ -> 200"));
        assertTrue(host.shows("Техника и ремонт"));
        host.tap("menu_settings");
        assertTrue(host.shows(text(R.string.enter)));
    }

    private static void dropSessions() {
        synchronized (server.store()) {
            server.store().tokens.clear();
        }
    }

    /** J25: guest rows before login, member rows (profile, wallet balance, warnings) after it. */
    @Test
    public void settingsHubShowsGuestThenMemberRows() {
        Host host = new Host().start().tap("menu_settings");
        assertTrue(host.shows(text(R.string.enter)));
        assertTrue(host.shows(text(R.string.registration_title)));
        assertFalse(host.shows(text(R.string.wallet)));

        host.row(null, 1).type("username", "Aibek").type("password", "aibek123").tap("login");
        host.settle();
        assertTrue(host.shows("row 0 | username: Aibek"));
        assertTrue(host.shows(text(R.string.wallet)));
        assertTrue(host.shows(text(R.string.my_topics)));
        assertTrue(host.shows(text(R.string.warnings)));
        assertFalse(host.shows(text(R.string.enter)));
        assertEquals("996555000002", DataStorage.shared.mobile);
    }

    /** J26: save a new e-mail through the leave-and-save prompt, and upload an avatar picked from the device's storage. */
    @Test
    public void editEmailAndAvatar() throws IOException {
        File picture = File.createTempFile("avatar", ".png");
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0, 121, 107));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Host host = loggedIn("Nurlan", "nurlan123");
        host.put(picture.getPath());
        host.row(null, 0);
        // Cancelled at once, while the picture is still being read: nothing is sent.
        host.tap("avatarLayout");
        settleLong(host);
        host.tap("checkBox");
        host.find("select").performClick();
        host.find("cancel").performClick();
        settleLong(host);
        assertFalse(logs("POST /api/v1/avatar/upload"));
        host.tap("avatarLayout");
        settleLong(host);
        host.tap("checkBox").tap("select");
        settleLong(host);
        assertTrue(logs("POST /api/v1/avatar/upload [Nurlan] -> 200"));
        assertFalse(user("Nurlan").avatar.isEmpty());

        host.type("editEmail", "nurlan@mail.kg");
        host.back();
        host.tap("button1");
        assertTrue(logs("POST /api/v1/profile/update/ [Nurlan] -> 200"));
        assertEquals("nurlan@mail.kg", user("Nurlan").email);
        assertEquals("nurlan@mail.kg", DataStorage.shared.email);
        assertEquals(MainActivity.class, host.activity().getClass());
    }

    /** Logs in, opens the profile's password change and sends the new password, which then waits for its code. */
    private static Host passwordChangeSent(String username, String password, String newPassword) {
        Host host = loggedIn(username, password);
        host.row(null, 0).tap("changePassword");
        return host.type("currentPassword", password).type("newPassword", newPassword).type("confirmPassword", newPassword)
                .tap("changePassword");
    }

    /** J27: change the password with its SMS code (a wrong code is refused), then log in with the new one. */
    @Test
    public void changePasswordWithCodeThenLogInAgain() {
        Host host = passwordChangeSent("Timur", "timur123", "timur456");
        assertTrue(logs("POST /api/v1/profile/changePassword [Timur] -> 200"));
        // The passwords wait for the code in memory only, not in the app's preferences file.
        Context app = RuntimeEnvironment.getApplication();
        Map<String, ?> prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getAll();
        assertFalse(prefs.containsValue("timur123") || prefs.containsValue("timur456"));

        // One digit leaves the other boxes on their placeholder: the confirm button stays off.
        host.type("confirmCode0", "1");
        assertFalse(host.find("confirm").isClickable());
        String code = server.lastCode("+996550000005");
        confirmWith(host, code.equals("000000") ? "111111" : "000000");
        assertTrue(host.shows("Неверный код подтверждения"));
        confirmWith(host, code);
        assertTrue(logs("POST /api/v1/profile/confirmPassword [Timur] -> 200"));
        assertEquals(EditProfileActivity.class, host.activity().getClass());

        host.tap("logout").row(null, 1);
        host.type("username", "Timur").type("password", "timur456").tap("login");
        host.settle();
        assertTrue(host.shows("row 0 | username: Timur"));
    }

    /** J27: the SMS code, passed on inside the app as SmsReceiver does, is sent for the password; a code that is not six digits leaves the screen waiting. */
    @Test
    public void changePasswordCodeComesBySms() {
        Host host = passwordChangeSent("Dinara", "dinara123", "dinara123");
        assertEquals(ConfirmActivity.class, host.activity().getClass());
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("sms.transfer").setPackage(app.getPackageName()).putExtra("code", "12"));
        host.settle();
        assertEquals(ConfirmActivity.class, host.activity().getClass());
        app.sendBroadcast(new Intent("sms.transfer").setPackage(app.getPackageName())
                .putExtra("code", server.lastCode("+996700000003")));
        host.settle();
        assertTrue(logs("POST /api/v1/profile/confirmPassword [Dinara] -> 200"));
        assertEquals(EditProfileActivity.class, host.activity().getClass());
    }

    /** J28: a taken number is refused on the spot; a free one is changed with its code and shows in the profile. */
    @Test
    public void changeNumberWithCode() {
        Host host = loggedIn("Moderator", "moder123");
        host.row(null, 0).tap("changeNumber");
        assertEquals(ChangeNumberActivity.class, host.activity().getClass());

        host.type("mobile", "996555000002");
        settleLong(host);
        assertTrue(host.shows(text(R.string.mobile_is_not_free)));
        host.tap("changeNumber");
        assertFalse(logs("POST /api/v1/profile/update/"));

        host.type("mobile", "996555123456");
        settleLong(host);
        host.tap("changeNumber");
        assertTrue(logs("POST /api/v1/profile/update/ [Moderator] -> 200"));
        confirmWith(host, server.lastCode("+996555123456"));
        assertTrue(logs("POST /api/v1/profile/update/confirm/ [Moderator] -> 200"));

        assertEquals("+996555123456", user("Moderator").mobile);
        assertEquals(EditProfileActivity.class, host.activity().getClass());
        assertEquals("996555123456", ((TextView) host.find("editPhone")).getText().toString());
    }
}
