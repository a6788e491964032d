/*
 * Builds an hour and minute picker view from the date_time_picker layout, preset to the current
 * time, and reads the choice back as a time string. The constructor inflates the view, fills both
 * NumberPickers with zero-padded labels and selects the current hour and minute. getView hands the
 * view to a caller for display, and getTime reads the selection afterwards.
 */
package io.meldatix.dieselmobile.utils.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import io.meldatix.dieselmobile.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimePicker {

    private NumberPicker hoursPicker;
    private NumberPicker minutesPicker;
    private View date_time_picker;

    public TimePicker(Context context) {
        Locale locale = Locale.getDefault();
        if(!"".isEmpty()) {
            locale = new Locale("");
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        date_time_picker = inflater.inflate(R.layout.date_time_picker, null, false);

        hoursPicker = (NumberPicker) date_time_picker.findViewById(R.id.hoursPicker);
        minutesPicker = (NumberPicker) date_time_picker.findViewById(R.id.minutesPicker);

        long now = Calendar.getInstance().getTimeInMillis();
        // "H" yields 0 to 23 and "m" yields 0 to 59, so the parsed numbers serve directly as
        // picker indexes; at 14:05 they are 14 and 5.
        int hoursNow = Integer.parseInt(new SimpleDateFormat("H", locale).format(now));
        int minutesNow = Integer.parseInt(new SimpleDateFormat("m", locale).format(now));

        String[] hours = new String[24];
        for (int i = 0; i < hours.length; i++) {
            // Pads single digits, so i=7 gives "07" and i=12 gives "12".
            hours[i] = "" + (i < 10 ? "0" : "") + i;
        }
        String[] minutes = new String[60];
        for (int i = 0; i < minutes.length; i++) {
            minutes[i] = "" + (i < 10 ? "0" : "") + i;
        }

        setupPicker(hoursPicker, hours, hoursNow);
        setupPicker(minutesPicker, minutes, minutesNow);
    }

    /**
     * Sets the range 0 to items.length-1 before the labels, so 24 labels map onto values 0 to 23;
     * currentItem must fall inside that range.
     */
    private void setupPicker(NumberPicker picker, String[] items, int currentItem) {
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(items.length - 1);
        picker.setDisplayedValues(items);
        picker.setValue(currentItem);
    }

    public String getTime() {
        // The picker value is an index into its labels, so values 9 and 30 give "09:30:00".
        String hours = hoursPicker.getDisplayedValues()[hoursPicker.getValue()];
        String minutes = minutesPicker.getDisplayedValues()[minutesPicker.getValue()];
        return hours + ":" + minutes + ":00";
    }

    public View getView() {
        return date_time_picker;
    }

}
