/*
 * A red TextView with 6 dp padding on every side; setAlarmInfo only replaces its text.
 */
package com.inuker.bluetooth.view;

import android.content.Context;
import android.widget.TextView;

import com.inuker.bluetooth.R;

/**
 * One row of the alarm list.
 */
public class AlarmInfoView extends TextView {
    public AlarmInfoView(Context context) {
        super(context);
        // Converts 6 dp to pixels, e.g. 12 px at density 2.0, truncated by the cast.
        int pad = (int) (6 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        setTextColor(context.getColor(R.color.color_red));
    }

    public void setAlarmInfo(String info) {
        setText(info);
    }
}
