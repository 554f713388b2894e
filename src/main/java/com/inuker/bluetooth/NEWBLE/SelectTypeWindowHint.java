/*
 * Shows a message with confirm and cancel buttons in a given layout and passes the choice to a
 * PeriodListener. The title is set only when one is given.
 */
package com.inuker.bluetooth.NEWBLE;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.inuker.bluetooth.R;

/**
 * Asks to confirm a change of connection mode. Confirm or cancel closes it and tells the listener.
 */
public class SelectTypeWindowHint extends Dialog {
    public interface PeriodListener {
        void confirmListener();

        void cancelListener();
    }

    public SelectTypeWindowHint(Context context, int style, PeriodListener listener, String message, boolean cancelable) {
        this(context, style, R.layout.dialog_select_type, null, listener, message, cancelable);
    }

    /**
     * The layout must contain tvContent, tvConfirm and tvCancel, plus tvTitle when a title is
     * passed; if one is missing, this constructor throws.
     */
    SelectTypeWindowHint(Context context, int style, int layout, String title, PeriodListener listener, String message, boolean cancelable) {
        super(context, style);
        setContentView(layout);
        if (title != null) {
            ((TextView) findViewById(R.id.tvTitle)).setText(title);
        }
        ((TextView) findViewById(R.id.tvContent)).setText(message);
        setCancelable(cancelable);
        findViewById(R.id.tvConfirm).setOnClickListener(v -> {
            // The dialog closes before the listener runs, whichever button is pressed; closing it
            // with back or an outside tap, when cancelable, calls neither method.
            dismiss();
            listener.confirmListener();
        });
        findViewById(R.id.tvCancel).setOnClickListener(v -> {
            dismiss();
            listener.cancelListener();
        });
    }
}
