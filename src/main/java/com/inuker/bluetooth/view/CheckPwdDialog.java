package com.inuker.bluetooth.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

import com.inuker.bluetooth.R;

/**
 * Asks for a password and compares it with the one given by setOldPwd. A right one closes the
 * dialog and calls onClick; a wrong one toasts mima_cuowu and keeps the dialog open.
 */
public class CheckPwdDialog extends Dialog {
    private String oldPwd;
    private onClickListener listener;

    public CheckPwdDialog(Context context, int style) {
        super(LoadingDialog.host(context), style);
        setContentView(R.layout.dialog_check_pwd);
        final EditText edPwd = findViewById(R.id.edPwd);
        findViewById(R.id.tvConfirm).setOnClickListener(v -> {
            String pwd = edPwd.getText().toString();
            if (!pwd.equals(oldPwd)) {
                Toast.makeText(getContext(), R.string.mima_cuowu, Toast.LENGTH_SHORT).show();
                return;
            }
            dismiss();
            if (listener != null) {
                listener.onClick(pwd);
            }
        });
        findViewById(R.id.tvCancel).setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onCancel();
            }
        });
    }

    public void setOldPwd(String oldPwd) {
        this.oldPwd = oldPwd;
    }

    public void setOnClickListener(onClickListener listener) {
        this.listener = listener;
    }

    public interface onClickListener {
        void onClick(String confirmMessage);

        void onCancel();
    }
}
