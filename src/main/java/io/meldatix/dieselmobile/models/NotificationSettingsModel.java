/*
 * Holds six on/off notification preferences and compares two sets of them field by field. The
 * constructor fills every flag. equals returns true only when the other object is of this type and
 * all six flags match.
 */
package io.meldatix.dieselmobile.models;

public class NotificationSettingsModel {

    public boolean own_topics;
    public boolean subscribed_topics;
    public boolean subscribed_forums;
    public boolean mail_messages;
    public boolean service_notification;
    public boolean payment_notification;

    public NotificationSettingsModel(boolean own_topics, boolean subscribed_topics, boolean subscribed_forums, boolean mail_messages, boolean service_notification, boolean payment_notification) {
        this.own_topics = own_topics;
        this.subscribed_topics = subscribed_topics;
        this.subscribed_forums = subscribed_forums;
        this.mail_messages = mail_messages;
        this.service_notification = service_notification;
        this.payment_notification = payment_notification;
    }

    /**
     * The nested ifs form a chain: each flag is checked only after the previous one matched. The
     * first mismatch, or an object of another type, falls into one of the else branches and gives
     * false. A null argument fails instanceof and also gives false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof NotificationSettingsModel)
        if (own_topics == ((NotificationSettingsModel) obj).own_topics)
        if (subscribed_topics == ((NotificationSettingsModel) obj).subscribed_topics)
        if (subscribed_forums == ((NotificationSettingsModel) obj).subscribed_forums)
        if (mail_messages == ((NotificationSettingsModel) obj).mail_messages)
        if (service_notification == ((NotificationSettingsModel) obj).service_notification)
        if (payment_notification == ((NotificationSettingsModel) obj).payment_notification)
        return true;
        else return false;
        else return false;
        else return false;
        else return false;
        else return false;
        else return false;
        else return false;
    }
}
