/*
 * Takes a min and a max for a number field of the custom-field search. showFrom puts the field and
 * its list position into the arguments; the two inputs start with the field's current bounds. OK
 * hands both texts (either may be empty) back to the host activity, which implements
 * OnInputSubmitListener, with the position it was opened for.
 */
package io.meldatix.dieselmobile.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.models.TopicField;

public class InputRangeFragment extends DialogFragment {

    public interface OnInputSubmitListener {
        void onChange(int position, String min, String max);
    }

    public static void showFrom(FragmentManager manager, int position, TopicField field) {
        InputRangeFragment fragment = new InputRangeFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("position", position);
        arguments.putParcelable("field", field);
        fragment.setArguments(arguments);
        fragment.show(manager, "InputRangeFragment");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int position = getArguments().getInt("position");
        TopicField field = getArguments().getParcelable("field");

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_input_range, null);
        final EditText min = (EditText) view.findViewById(R.id.minValue);
        final EditText max = (EditText) view.findViewById(R.id.maxValue);
        min.setText(field.searchFrom);
        max.setText(field.searchTo);

        return new AlertDialog.Builder(getActivity())
                .setTitle(field.name)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getActivity() instanceof OnInputSubmitListener) {
                            ((OnInputSubmitListener) getActivity()).onChange(position,
                                    min.getText().toString().trim(), max.getText().toString().trim());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
