package io.meldatix.dieselmobile.utils;

/**
 * App-wide constants: the notification channel, forum pages opened in the browser and the
 * top-up limits.
 */
public class Constants {

    public static final String NOTIFICATION_CHANNEL_DEFAULT = "default";

    public static final String forumRegistrationUrl = "https://forum.example/register/";
    public static final String forumRulesForBeginnersUrl = "https://forum.example/rules/beginners/";
    public static final String howToRegister = "https://forum.example/help/registration/";

    public static final String helpUrl = "https://forum.example/help/";
    public static final String helpFavoritesUrl = "https://forum.example/help/favorites/";
    public static final String helpHighlightUrl = "https://forum.example/help/highlight/";
    public static final String helpPinUrl = "https://forum.example/help/pin/";
    public static final String helpUpUrl = "https://forum.example/help/up/";

    /**
     * Inclusive top-up limits in som.
     */
    public static final int minSum = 50;
    public static final int maxSum = 15000;
}
