package io.meldatix.dieselmobile.views;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import io.meldatix.dieselmobile.models.TopicField;

public class InputRangeFragment extends DialogFragment {

    public interface OnInputSubmitListener {
        void onChange(int position, String min, String max);
    }

    public static void showFrom(FragmentManager manager, int position, TopicField field) {
    }
}
