package io.meldatix.dieselmobile.views;

public class NotificationsActivity extends BaseActivity {
}
