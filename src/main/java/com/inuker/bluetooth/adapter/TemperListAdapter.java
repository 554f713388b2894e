package com.inuker.bluetooth.adapter;

import android.content.Context;

import java.util.List;

/**
 * Grid cells of temperatures: T1, T2, ... over their values.
 */
public class TemperListAdapter extends DianChiNumberAdapter {
    public TemperListAdapter(Context context, List<?> list) {
        super(context, list);
    }

    @Override
    protected String label(int position) {
        return "T" + (position + 1);
    }
}
