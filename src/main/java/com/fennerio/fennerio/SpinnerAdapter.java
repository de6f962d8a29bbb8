package com.fennerio.fennerio;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Shows each string as a plain spinner row.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

    public SpinnerAdapter(String[] items, Context context) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
