/*
 * Shows a message with a single confirm button. The cancel view of the shared hint layout is
 * hidden, and confirm closes the dialog before it passes the shown message to the listener, if one
 * is given.
 */
package com.inuker.bluetooth.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.inuker.bluetooth.R;

/**
 * A message with one confirm button; confirm closes it and hands the message to the listener.
 */
public class TostWindowHintDialog extends Dialog {

    public TostWindowHintDialog(Context context, int style, final PeriodListener listener, final String message) {
        // LoadingDialog.host attaches the dialog to the parent activity when the screen sits
        // inside a tab.
        super(LoadingDialog.host(context), style);
        setContentView(R.layout.dialog_hint);
        ((TextView) findViewById(R.id.tvContent)).setText(message);
        findViewById(R.id.tvCancel).setVisibility(View.GONE);
        findViewById(R.id.tvConfirm).setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.refreshListener(message);
            }
        });
    }

    public interface PeriodListener {
        void refreshListener(String message);
    }
}
