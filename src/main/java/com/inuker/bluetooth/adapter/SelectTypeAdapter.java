package com.inuker.bluetooth.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner items; an item's id is its position, which is the value written to the pack.
 */
public class SelectTypeAdapter extends ArrayAdapter<String> {
    public SelectTypeAdapter(Context context, List<String> list) {
        super(context, android.R.layout.simple_spinner_item, list);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
