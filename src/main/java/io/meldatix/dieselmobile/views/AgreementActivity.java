/*
 * Shows the registration agreement with a link to the forum rules, and a checkbox that gates a
 * Next button. Ticking the box recolours Next with an animated Recolor transition and makes it
 * clickable. Next starts RegistrationActivity for a result. A successful registration result is
 * passed back to this screen's caller, and this screen then closes. The close button just finishes
 * without a result.
 */
package io.meldatix.dieselmobile.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.transitionseverywhere.Recolor;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.TransitionSet;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.interfaces.SimpleCallback;
import io.meldatix.dieselmobile.utils.ActivityUtils;
import io.meldatix.dieselmobile.utils.Analytics;
import io.meldatix.dieselmobile.utils.Constants;
import io.meldatix.dieselmobile.utils.StringUtils;

public class AgreementActivity extends AppCompatActivity {

    public static final int RequestCode = 73;
    View close;
    TextView registrationAgreement;
    TextView next;
    CheckBox agreementCheckbox;
    ScrollView scrollView;
    Transition transition;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        Analytics.openView(this);
        // A shared transition reused by every toggleNextButton call, so the text colour change
        // animates instead of jumping.
        transition = new TransitionSet().addTransition(new Recolor());

        close = findViewById(R.id.close);
        registrationAgreement = (TextView) findViewById(R.id.registrationAgreement);
        next = (TextView) findViewById(R.id.next);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        agreementCheckbox = (CheckBox) findViewById(R.id.agreementCheckbox);

        // Only the forum-rules phrase inside the agreement text is made tappable, and a tap opens
        // the rules list on top of this screen.
        registrationAgreement.setText(StringUtils.clickSpannable(this,
                getString(R.string.registration_agreement),
                getString(R.string.forum_rules),
                new SimpleCallback() {
                    @Override
                    public void onCall() {
                        startActivity(HelpInfoListActivity.newForumRulesInstance(AgreementActivity.this));
                    }
                }));

        // Without LinkMovementMethod the clickable span would not receive taps.
        registrationAgreement.setMovementMethod(LinkMovementMethod.getInstance());

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        agreementCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleNextButton(isChecked);
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request code must match the check in onActivityResult.
                startActivityForResult(new Intent(AgreementActivity.this, RegistrationActivity.class), RegistrationActivity.RequestCode);
            }
        });

        // This runs after setOnClickListener, which makes the view clickable again. The order
        // leaves Next disabled until the box is ticked.
        toggleNextButton(false);
    }

    @SuppressWarnings("deprecation")
    public void openRegisterWeb() {
        // Opens a browser picker on the forum registration page and closes this screen without
        // setting a result.
        ActivityUtils.showBrowserPicker(this, Uri.parse(Constants.forumRegistrationUrl));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the registration screen is forwarded, with RESULT_OK, to whoever
        // started this activity. A cancelled registration leaves the agreement screen open.
        if (requestCode == RegistrationActivity.RequestCode && resultCode == RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }
    }

    @SuppressWarnings("deprecation")
    private void toggleNextButton(boolean state) {
        // The transition is started on Next's parent before the colour changes, so the Recolor
        // captures the old and new colours.
        TransitionManager.beginDelayedTransition((ViewGroup) next.getParent(), transition);
        next.setTextColor(ContextCompat.getColor(this, state ? R.color.white : R.color.textForRegistrationButton));
        // Clickability is the only thing that disables Next; the colour change is purely visual.
        next.setClickable(state);
    }
}
