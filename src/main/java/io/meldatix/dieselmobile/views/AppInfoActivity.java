package io.meldatix.dieselmobile.views;

public class AppInfoActivity extends BaseActivity {
}
