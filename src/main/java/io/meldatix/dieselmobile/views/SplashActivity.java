/*
 * Launch screen that plays a Keyframes animation, then hands off to a screen chosen through
 * SplashPresenter. Notification data in the launch intent is turned into a target intent by
 * NotificationModel and given to the presenter. This data is either a JSON string under
 * "custom_data" or a bundle carrying "type". When the animation ends, or cannot be loaded, a
 * MainActivity intent is given instead. The presenter also runs a forced-update check. The
 * SplashInterface methods each start their screen and finish the splash.
 */
package io.meldatix.dieselmobile.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.facebook.keyframes.KeyframesDrawable;
import com.facebook.keyframes.KeyframesDrawableBuilder;
import com.facebook.keyframes.deserializers.KFImageDeserializer;
import com.facebook.keyframes.model.KFImage;
import com.google.gson.Gson;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.interfaces.SplashInterface;
import io.meldatix.dieselmobile.models.NotificationModel;
import io.meldatix.dieselmobile.presenters.SplashPresenter;

public class SplashActivity extends AppCompatActivity implements SplashInterface {

    KeyframesDrawable.OnAnimationEnd animationListener;
    KFImage animatedImage;
    SplashPresenter presenter;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new SplashPresenter(this, this);

        Log.d("SplashActivity111", "onCreate: " + getIntent());
        // "custom_data" takes precedence over "type". With neither extra, no intent is set at this
        // point.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().get("custom_data") != null) {
                String customData = getIntent().getExtras().getString("custom_data");
                NotificationModel model = new Gson().fromJson(customData, NotificationModel.class);
                presenter.setIntent(model.createIntentForSplash(this));
            } else if (getIntent().getExtras().get("type") != null) {
                NotificationModel model = new NotificationModel(getIntent().getExtras());
                presenter.setIntent(model.createIntentForSplash(this));
            }
        }

        presenter.checkForceUpdate();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(R.layout.activity_splash);

        animationListener = new KeyframesDrawable.OnAnimationEnd() {
            @Override public void onAnimationEnd() {
                // Runs once the animation finishes, so MainActivity is requested after the
                // animation has played.
                presenter.setIntent(new Intent(SplashActivity.this, MainActivity.class));
            }
        };

        try {
            animatedImage = KFImageDeserializer.deserialize(getResources().openRawResource(R.raw.animation));
            KeyframesDrawable animatedDrawable = new KeyframesDrawableBuilder().withImage(animatedImage).build();

            ImageView imageView = findViewById(R.id.splashAnimatedImage);
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // turn off hardware acceleration

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The shorter screen side is halved. For example, 1080×1920 pixels gives a 540-pixel
            // minimum width and height.
            int size = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);
            imageView.setMinimumHeight(size / 2);
            imageView.setMinimumWidth(size / 2);

            imageView.setImageDrawable(animatedDrawable);
            imageView.setImageAlpha(0);  //hide image
            animatedDrawable.setAnimationListener(animationListener);

            // The animation is stopped at the end of its loop right after starting, so the end
            // listener above can fire.
            animatedDrawable.startAnimation();
            animatedDrawable.stopAnimationAtLoopEnd();
        } catch (Exception e) {
            e.printStackTrace();
            presenter.setIntent(new Intent(this, MainActivity.class));
        }
    }

    @Override public void launchIntent(Intent intent) {
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    @Override public void launchUpdateNecessary() {
        startActivity(new Intent(this, UpdateActivity.class));
        finish();
    }
}
