/*
 * Holds one shared, app-wide store of login data, counters and display settings in public fields,
 * mirroring most of them in a private SharedPreferences file. init must run once before get or any
 * static setter, because every static method except isFeatureAvailable reads the shared instance
 * and would throw NullPointerException while it is null. The constructor loads each persisted key
 * with a default, and each setter updates its field and then writes the key with apply(), so the
 * write finishes in the background. Night mode is applied through AppCompatDelegate both on load
 * and whenever it is set.
 */
package io.meldatix.dieselmobile.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

import io.meldatix.dieselmobile.interfaces.LoginCallback;
import io.meldatix.dieselmobile.interfaces.PicturePagerCallBack;
import io.meldatix.dieselmobile.interfaces.PicturePagerInterface;
import io.meldatix.dieselmobile.models.ForumModel;
import io.meldatix.dieselmobile.models.ProfileModel;
import io.meldatix.dieselmobile.models.SectionModel;

import java.util.ArrayList;
import java.util.List;

public class DataStorage {
    /**
     * Assigned once by init and returned by get; all static setters and checks work through this
     * instance.
     */
    public static DataStorage shared;

    public int nightMode;

    public boolean isFirstPermissionsRequest;
    /**
     * This initializer is overwritten by the constructor, which falls back to the same value 1
     * when the key is absent.
     */
    public int doNotShowAgainPopup = 1;
    /**
     * These two limits are neither read from nor written to preferences here, so changes to them
     * last only for the running process.
     */
    public int itemsOnPageCount = 10;
    public int pmHeaderLimit = 40;
    public String username;
    public String password;
    public String newPassword;
    public String confirmPassword;
    public String mobile;
    public String email;
    public String tempToken;
    public String query;
    public String token;
    public String uuid;
    public String gcm_token;
    public String easterAd;

    public int unreadMessages;
    /**
     * Only setUnreadMessages sets this to true, and the constructor and logOut reset it, so it
     * means a count was set during this process rather than loaded from storage.
     */
    public boolean gotUnreadMessages;

    public int newServices;
    public boolean isFavoritesOnMain;
    public boolean goToLastReadMessage;
    public boolean loadImagesWithWifi;
    public Long currentTime;

    /**
     * The image lists and the callback fields below live only in memory; no method here persists
     * them.
     */
    public List<Uri> imagePaths = new ArrayList<>();
    public List<Uri> picturePagerActivityImagePaths = new ArrayList<>();
    public List<Uri> picturePagerActivitySelectedItems = new ArrayList<>();

    public ProfileModel profile;
    public boolean isMainActive;
    public boolean isCanComment;
    public List<SectionModel> sections;
    public List<ForumModel> forum;
    public LoginCallback loginCallback = null;
    public PicturePagerCallBack picturePagerCallBack = null;
    public PicturePagerInterface picturePagerInterface = null;
    private SharedPreferences sharedPreferences;

    private DataStorage(Context context) {
        // A single private preferences file, named after the app package, backs every key used in
        // this class.
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        // On a first launch, with no stored keys, strings load as empty, unreadMessages as 0,
        // newServices as 1 and isFirstPermissionsRequest as true.
        isFirstPermissionsRequest = sharedPreferences.getBoolean("isFirstPermissionsRequest", true);
        doNotShowAgainPopup = sharedPreferences.getInt("doNotShowAgainPopup", 1);
        username = sharedPreferences.getString("username", "");
        password = sharedPreferences.getString("password", "");
        confirmPassword = sharedPreferences.getString("confirmPassword", "");
        mobile = sharedPreferences.getString("mobile", "");
        email = sharedPreferences.getString("email", "");
        tempToken = sharedPreferences.getString("tempToken", "");
        query = sharedPreferences.getString("query", "");
        token = sharedPreferences.getString("token", "");
        uuid = sharedPreferences.getString("uuid", "");
        gcm_token = sharedPreferences.getString("gcm_token", "");

        unreadMessages = sharedPreferences.getInt("unreadMessages", 0);
        newServices = sharedPreferences.getInt("newServices", 1);
        easterAd = sharedPreferences.getString("easterAd", "");
        // This flag is not persisted, so each new instance starts without a received unread count.
        gotUnreadMessages = false;
        currentTime = sharedPreferences.getLong("currentTime", 0);

        isFavoritesOnMain = sharedPreferences.getBoolean("isFavoritesOnMain", false);
        goToLastReadMessage = sharedPreferences.getBoolean("goToLastReadMessage", false);
        loadImagesWithWifi = sharedPreferences.getBoolean("loadImagesWithWifi", false);
        // The stored mode is applied globally during construction, so screens created after init
        // use it; with no stored value it is MODE_NIGHT_NO.
        nightMode = sharedPreferences.getInt("nightMode", AppCompatDelegate.MODE_NIGHT_NO);
        AppCompatDelegate.setDefaultNightMode(nightMode);
    }

    public static void init(Context context) {
        // Later calls keep the first instance and ignore their Context.
        if (shared == null) shared = new DataStorage(context);
    }

    public static DataStorage get() {
        return shared;
    }

    public static void logOut() {
        // Only token, username and the unread counters are reset in memory, while clear() drops
        // every stored key, including uuid, nightMode and the display settings; the other fields
        // keep their values until a new process reloads them as defaults.
        shared.token = "";
        shared.username = "";

        shared.unreadMessages = 0;
        shared.gotUnreadMessages = false;

        shared.sharedPreferences.edit().clear().apply();
    }

    public static void setIsFirstPermissionsRequest(boolean isFirstPermissionsRequest) {
        shared.isFirstPermissionsRequest = isFirstPermissionsRequest;
        shared.sharedPreferences.edit().putBoolean("isFirstPermissionsRequest", shared.isFirstPermissionsRequest).apply();
    }

    public static void setDoNotShowAgainPopup(int doNotShowAgainPopup) {
        shared.doNotShowAgainPopup = doNotShowAgainPopup;
        shared.sharedPreferences.edit().putInt("doNotShowAgainPopup", doNotShowAgainPopup).apply();
    }

    public static void setUsername(String username) {
        // Trims before storing, so " bob " is kept as "bob" both in memory and on disk; a null
        // argument throws NullPointerException.
        shared.username = username.trim();
        shared.sharedPreferences.edit().putString("username", username.trim()).apply();
    }

    public static void setPassword(String password) {
        // The password stays only in memory, and any stored "password" entry is removed, so after
        // a restart the constructor loads an empty string.
        shared.password = password.trim();
        shared.sharedPreferences.edit().remove("password").apply();
    }

    public static void setNewPassword(String newPassword) {
        shared.newPassword = newPassword.trim();
        shared.sharedPreferences.edit().remove("newPassword").apply();
    }

    public static void setConfirmPassword(String confirmPassword) {
        // Like setPassword, this keeps the value in memory and removes its key; the constructor
        // still reads "confirmPassword", which therefore loads as empty.
        shared.confirmPassword = confirmPassword.trim();
        shared.sharedPreferences.edit().remove("confirmPassword").apply();
    }

    public static void setMobile(String mobile) {
        shared.mobile = mobile.trim();
        shared.sharedPreferences.edit().putString("mobile", mobile.trim()).apply();
    }

    public static void setEmail(String email) {
        shared.email = email.trim();
        shared.sharedPreferences.edit().putString("email", email.trim()).apply();
    }

    public static void setTempToken(String tempToken) {
        shared.tempToken = tempToken;
        shared.sharedPreferences.edit().putString("tempToken", tempToken.trim()).apply();
    }

    public static void setToken(String token) {
        // Stored untrimmed; isAuthorized treats any non-empty value as logged in.
        shared.token = token;
        shared.sharedPreferences.edit().putString("token", token).apply();
    }

    public static void setUUID(String uuid) {
        shared.uuid = uuid;
        shared.sharedPreferences.edit().putString("uuid", uuid).apply();
    }

    public static void setGcm_token(String gcm_token) {
        shared.gcm_token = gcm_token;
        shared.sharedPreferences.edit().putString("gcm_token", gcm_token).apply();
    }

    public static void setTime(Long currentTime) {
        shared.currentTime = currentTime;
        shared.sharedPreferences.edit().putLong("currentTime", currentTime).apply();
    }

    public void setEasterAd(String easterAd) {
        this.easterAd = easterAd;
        shared.sharedPreferences.edit().putString("easterAd", easterAd).apply();
    }

    public static void setUnreadMessages(int unreadMessages) {
        // Marking the flag lets callers tell a count received in this process apart from the
        // stored count loaded at startup.
        shared.gotUnreadMessages = true;
        shared.unreadMessages = unreadMessages;
        shared.sharedPreferences.edit().putInt("unreadMessages", unreadMessages).apply();
    }

    public static void setNewServices(int newServices) {
        shared.newServices = newServices;
        shared.sharedPreferences.edit().putInt("newServices", newServices).apply();
    }

    public static boolean isAuthorized() {
        // Authorization means only a non-empty token; init loads "" when no token is stored, and
        // logOut sets it back to "".
        return !shared.token.isEmpty();
    }

    public static boolean authorIsMe(String author) {
        Log.d("DataStorage", "authorIsMe: " + shared.username + " == " + author);
        // Comparison trims and lower-cases both sides, so a stored "Bob " matches an author "bob";
        // a null author or username gives false.
        return author != null && shared.username != null && shared.username.trim().toLowerCase().equals(author.trim().toLowerCase());
    }

    public static void setFavoritesOnMain(boolean isFavoritesOnMain) {
        shared.isFavoritesOnMain = isFavoritesOnMain;
        shared.sharedPreferences.edit().putBoolean("isFavoritesOnMain", isFavoritesOnMain).apply();
    }

    public static void setGoToLastReadMessage(boolean goToLastReadMessage) {
        shared.goToLastReadMessage = goToLastReadMessage;
        shared.sharedPreferences.edit().putBoolean("goToLastReadMessage", goToLastReadMessage).apply();
    }

    public static void setLoadImagesWithWifi(boolean loadImagesWithWifi) {
        shared.loadImagesWithWifi = loadImagesWithWifi;
        shared.sharedPreferences.edit().putBoolean("loadImagesWithWifi", loadImagesWithWifi).apply();
    }

    public static void fixNightMode() {
        // On API levels above 27 (O_MR1), a MODE_NIGHT_AUTO value is replaced through
        // setNightMode, which also applies and persists MODE_NIGHT_FOLLOW_SYSTEM.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            if (get().nightMode == AppCompatDelegate.MODE_NIGHT_AUTO)
                setNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    public static void setNightMode(int nightMode) {

        // The same AUTO-to-FOLLOW_SYSTEM mapping runs before the requested mode is applied, so the
        // stored value is always the mode actually used.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            if (nightMode == AppCompatDelegate.MODE_NIGHT_AUTO)
                nightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }

        AppCompatDelegate.setDefaultNightMode(nightMode);
        shared.nightMode = nightMode;
        shared.sharedPreferences.edit().putInt("nightMode", shared.nightMode).apply();
    }

    public static boolean isFeatureAvailable(Context context, String featureName) {
        // Scans the system feature list linearly, skipping entries without a name; this method
        // does not touch the shared instance, so it works before init.
        FeatureInfo[] featureInfos = context.getPackageManager().getSystemAvailableFeatures();
        for (FeatureInfo featureInfo : featureInfos) {
            if (featureInfo.name != null && featureInfo.name.equals(featureName)) return true;
        }
        return false;
    }

}
