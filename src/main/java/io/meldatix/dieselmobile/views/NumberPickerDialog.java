/*
 * A dialog with one NumberPicker, used as the page picker of the paged lists. It is set up with
 * the fluent setters after newInstance; title and limits go into the arguments, the callback
 * stays on the instance. OK reports the picked value through Callback.onSelect; the cancel
 * button, back and a tap outside report Callback.onCancel.
 */
package io.meldatix.dieselmobile.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import io.meldatix.dieselmobile.R;

public class NumberPickerDialog extends DialogFragment {

    public interface Callback {
        void onSelect(int value);

        void onCancel();
    }

    Callback callback;

    public static NumberPickerDialog newInstance() {
        NumberPickerDialog dialog = new NumberPickerDialog();
        dialog.setArguments(new Bundle());
        return dialog;
    }

    public NumberPickerDialog setTitle(@StringRes int title) {
        getArguments().putInt("title", title);
        return this;
    }

    public NumberPickerDialog setMin(int min) {
        getArguments().putInt("min", min);
        return this;
    }

    public NumberPickerDialog setMax(int max) {
        getArguments().putInt("max", max);
        return this;
    }

    public NumberPickerDialog setCurrentValue(int value) {
        getArguments().putInt("value", value);
        return this;
    }

    public NumberPickerDialog setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        int min = arguments.getInt("min", 1);
        // A maximum below the minimum (no items counted yet) leaves only the minimum to pick.
        int max = Math.max(min, arguments.getInt("max", min));
        int value = Math.min(max, Math.max(min, arguments.getInt("value", min)));

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_number_picker, null);
        final NumberPicker numberPicker = (NumberPicker) view.findViewById(R.id.numberPicker);
        numberPicker.setMinValue(min);
        numberPicker.setMaxValue(max);
        numberPicker.setValue(value);
        numberPicker.setWrapSelectorWheel(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing focus takes over a value typed into the picker's field.
                        numberPicker.clearFocus();
                        if (callback != null) {
                            callback.onSelect(numberPicker.getValue());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onCancel();
                        }
                    }
                });
        if (arguments.getInt("title", 0) != 0) {
            builder.setTitle(arguments.getInt("title"));
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (callback != null) {
            callback.onCancel();
        }
    }
}
