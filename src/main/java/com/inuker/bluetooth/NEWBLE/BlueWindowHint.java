package com.inuker.bluetooth.NEWBLE;

import android.content.Context;

import com.inuker.bluetooth.R;

/**
 * Asks to turn Bluetooth on: a titled confirm/cancel dialog (PeriodListener as SelectTypeWindowHint's).
 */
public class BlueWindowHint extends SelectTypeWindowHint {
    public BlueWindowHint(Context context, int style, String title, PeriodListener listener, String message, boolean cancelable) {
        super(context, style, R.layout.dialog_blue, title, listener, message, cancelable);
    }
}
