package io.meldatix.dieselmobile.views;

public class UpdateActivity extends BaseActivity {
}
