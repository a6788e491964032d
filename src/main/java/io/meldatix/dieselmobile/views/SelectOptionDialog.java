package io.meldatix.dieselmobile.views;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

import io.meldatix.dieselmobile.models.TopicField;

public class SelectOptionDialog extends DialogFragment {

    public interface OnSelectedOptionChangeListener {
        void onChange(int position, List<String> values);
    }

    public static void showFrom(FragmentManager manager, boolean multi, int position, TopicField field) {
    }
}
