/*
 * Picks one or several of a custom field's available values. showFrom puts the field, its list
 * position and the mode into the arguments; the rows come from SelectOptionAdapter (radio buttons
 * for one value, checkboxes for several). One value is taken as soon as its row is tapped; several
 * are taken with the OK button. The choice goes back to the host activity, which implements
 * OnSelectedOptionChangeListener, with the position it was opened for.
 */
package io.meldatix.dieselmobile.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.SelectOptionAdapter;
import io.meldatix.dieselmobile.models.TopicField;

import java.util.ArrayList;
import java.util.List;

public class SelectOptionDialog extends DialogFragment {

    public interface OnSelectedOptionChangeListener {
        void onChange(int position, List<String> values);
    }

    boolean multi;
    int position;
    List<String> options;
    ArrayList<String> selected = new ArrayList<>();
    SelectOptionAdapter adapter;

    public static void showFrom(FragmentManager manager, boolean multi, int position, TopicField field) {
        SelectOptionDialog dialog = new SelectOptionDialog();
        Bundle arguments = new Bundle();
        arguments.putBoolean("multi", multi);
        arguments.putInt("position", position);
        arguments.putParcelable("field", field);
        dialog.setArguments(arguments);
        dialog.show(manager, "SelectOptionDialog");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        multi = getArguments().getBoolean("multi");
        position = getArguments().getInt("position");
        TopicField field = getArguments().getParcelable("field");
        options = field.getAvailableValues();
        // The values picked before start checked.
        if (!field.getSelectedText().isEmpty()) {
            selected = field.getSelectedValues();
        }

        RecyclerView recyclerView = (RecyclerView) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_select_option, null);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new SelectOptionAdapter(options, selected, new SelectOptionAdapter.OnItemClickListener() {
            @Override
            public void onClick(int pos) {
                if (pos == RecyclerView.NO_POSITION) return;
                String option = options.get(pos);
                if (!multi) {
                    List<String> values = new ArrayList<>();
                    values.add(option);
                    send(values);
                    dismiss();
                } else {
                    if (!selected.remove(option)) selected.add(option);
                    adapter.notifyItemChanged(pos);
                }
            }
        }, multi);
        recyclerView.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(field.name)
                .setView(recyclerView)
                .setNegativeButton(R.string.cancel, null);
        if (multi) {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Picked values keep the order of the field's list.
                    List<String> values = new ArrayList<>();
                    for (String option : options) {
                        if (selected.contains(option)) values.add(option);
                    }
                    send(values);
                }
            });
        }
        return builder.create();
    }

    void send(List<String> values) {
        if (getActivity() instanceof OnSelectedOptionChangeListener) {
            ((OnSelectedOptionChangeListener) getActivity()).onChange(position, values);
        }
    }
}
