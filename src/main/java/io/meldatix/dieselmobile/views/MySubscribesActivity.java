package io.meldatix.dieselmobile.views;

public class MySubscribesActivity extends BaseActivity {
}
