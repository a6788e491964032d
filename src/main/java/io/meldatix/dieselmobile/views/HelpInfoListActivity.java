package io.meldatix.dieselmobile.views;

import android.content.Context;
import android.content.Intent;

public class HelpInfoListActivity extends BaseActivity {

    public static Intent newForumRulesInstance(Context context) {
        return new Intent(context, HelpInfoListActivity.class).putExtra("rules", true);
    }
}
