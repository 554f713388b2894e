/*
 * Both constructors load dialog_hint and wire the two buttons, and the five-argument one also
 * fills the title, listener and content. Confirm passes along the text tvContent holds at tap
 * time, so an updateContent call after construction changes what the listener receives.
 */
package com.inuker.bluetooth.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.inuker.bluetooth.R;

/**
 * A confirmation dialog: title, content and confirm/cancel. Confirm closes it and hands the
 * content to the listener; cancel only closes it.
 */
public class AreaAddWindowHint extends Dialog {
    private final TextView tvContent;
    /**
     * May stay null. Confirm then only closes the dialog, as cancel does.
     */
    private PeriodListener listener;

    public AreaAddWindowHint(Context context, int style) {
        super(LoadingDialog.host(context), style);
        setContentView(R.layout.dialog_hint);
        tvContent = findViewById(R.id.tvContent);
        findViewById(R.id.tvCancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.tvConfirm).setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                // Runs after dismiss and reads the view's current text, not the content first
                // passed in.
                listener.refreshListener(tvContent.getText().toString());
            }
        });
    }

    public AreaAddWindowHint(Context context, int style, String title, PeriodListener listener, String content) {
        // The delegated constructor loads the layout first, so tvTitle can be found below.
        this(context, style);
        ((TextView) findViewById(R.id.tvTitle)).setText(title);
        this.listener = listener;
        updateContent(content);
    }

    public void updateContent(String content) {
        tvContent.setText(content);
    }

    public void setListener(PeriodListener listener) {
        this.listener = listener;
    }

    public interface PeriodListener {
        void refreshListener(String strMsg);
    }
}
