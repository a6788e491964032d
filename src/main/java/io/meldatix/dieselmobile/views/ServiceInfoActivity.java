package io.meldatix.dieselmobile.views;

import android.content.Context;
import android.content.Intent;

public class ServiceInfoActivity extends BaseActivity {

    public static Intent newUpInstance(Context context, int count) {
        return new Intent(context, ServiceInfoActivity.class).putExtra("count", count);
    }
}
