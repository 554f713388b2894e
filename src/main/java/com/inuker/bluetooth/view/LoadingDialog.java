package com.inuker.bluetooth.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.inuker.bluetooth.R;

/**
 * A progress dialog whose message can be changed while it shows.
 */
public class LoadingDialog extends Dialog {
    private final TextView tvMsg;

    public LoadingDialog(Context context) {
        super(host(context), R.style.dialog_style);
        context = getContext();
        LinearLayout layout = new LinearLayout(context);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        layout.setGravity(android.view.Gravity.CENTER_VERTICAL);
        layout.addView(new ProgressBar(context));
        tvMsg = new TextView(context);
        tvMsg.setPadding(pad, 0, 0, 0);
        layout.addView(tvMsg);
        setContentView(layout);
        setCanceledOnTouchOutside(false);
    }

    /**
     * A screen shown inside a tab of MainControlActivity has no window of its own to attach a
     * dialog to, so its dialogs use the hosting activity.
     */
    static Context host(Context context) {
        if (context instanceof Activity && ((Activity) context).getParent() != null) {
            return ((Activity) context).getParent();
        }
        return context;
    }

    public void showAndMsg(String msg) {
        tvMsg.setText(msg);
        if (!isShowing()) {
            show();
        }
    }

    public void dismissAndTime() {
        if (isShowing()) {
            dismiss();
        }
    }
}
