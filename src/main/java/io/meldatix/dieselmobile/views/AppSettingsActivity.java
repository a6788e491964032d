package io.meldatix.dieselmobile.views;

public class AppSettingsActivity extends BaseActivity {
}
